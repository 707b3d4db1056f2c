-- The README's example: calls each Lua library of the app and prints what comes back.

print("Utils.getLocale: " .. Utils.getLocale())
print("Utils.getTimeZone: " .. Utils.getTimeZone())
print("DeviceId.get: " .. DeviceId.get())

local dirs = Utils.contentDirPath()
local contentDir = dirs[1]
print("Utils.contentDirPath: " .. dirs[1] .. " , " .. dirs[2])
print("Utils.checkAnyApp(com.kakao.talk): " .. tostring(Utils.checkAnyApp("com.kakao.talk")))
print("Utils.runAnyApp: " .. tostring(Utils.runAnyApp("com.kakao.talk", "market://details?id=com.kakao.talk")))
print("Utils.redirectURL: " .. tostring(Utils.redirectURL("http://www.example.com/")))
print("Utils.kakaolink: " .. tostring(Utils.kakaolink("Come and play", "tomokids://main",
	"market://details?id=com.norvilix.tomokidsJunglesurvival", "tomokids://main", "http://apps.example/tomokids")))
Utils.clearBadge()
print("Utils.clearBadge: done")
SendMail.get("log.txt", "Example model")
print("SendMail.get: done")
print("wrong argument type: " .. select(2, pcall(Utils.redirectURL, {})))

-- Waits with the engine's timer until check() gives true, then calls done().
local function waitFor(check, done)
	local function poll()
		if check() then done() else timer.performWithDelay(200, poll) end
	end
	poll()
end

local function productStatus(productId)
	local status = downloadManager.getStatus()
	return status:match('{[^{}]*"productId":' .. productId .. '[^{}]*}') or status
end

local function isDone(productId)
	return function()
		local product = productStatus(productId)
		return product:find('"status":2') or product:find('"errCode":[1-9]')
	end
end

-- The player hands its result back here.
function endedPlayContent(singleId, eventType, participated, isArray, response)
	print("endedPlayContent: " .. singleId .. ", " .. eventType .. ", " .. tostring(participated)
		.. ", " .. tostring(isArray) .. ", " .. response)

	-- Billing answers unpaid here: neither call hands anything to Lua.
	function savePurchaseInfo(isPurchase, itemId, info) print("savePurchaseInfo: " .. itemId .. " " .. info) end
	function saveRestoreInfo(isPurchase, items) print("saveRestoreInfo: " .. items.length .. " items") end
	IAPSamsung.doPurchase("100000100001", "000001000001")
	IAPSamsung.doRestore("100000100001")

	-- A product the content server names: a .wvm file, whose DRM licence is asked for.
	downloadManager.download(1002)
	-- A product the content server doesn't have.
	downloadManager.download(9999)
	waitFor(isDone(9999), function()
		print("downloadManager 1002: " .. productStatus(1002))
		print("downloadManager 9999: " .. productStatus(9999))
		downloadManager.acksuccess(1002)
		downloadManager.ackerror()
		downloadManager.delete(9999, "9999")
		print("downloadManager.getStatus: " .. downloadManager.getStatus())
	end)
end

-- A product with its URL, on the content server stand-in.
downloadManager.download(1001, "http://api.content.example:7180/files/1001.zip")
waitFor(isDone(1001), function()
	print("downloadManager 1001: " .. productStatus(1001))
	local folder = contentDir .. "/1001"
	print("Utils.unzip: " .. tostring(Utils.unzip(folder .. "/1001.zip", folder .. "/content")))
	Viewer.play(folder .. "/content", 7, "quiz", true, false, false)
end)
