/*
 * Stand-in for the Corona engine's Lua binding (JNLua), which can't be had here: the members this
 * app calls, on a stack of Lua values, with the Lua work itself done by LuaJ. A Java function's
 * call sees its arguments from index 1; what it pushes goes back to Lua. Outside a call the stack
 * serves getGlobal, push and call, so a LuaState kept after invoke still calls into Lua.
 */
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class LuaState {
	private final Globals globals;
	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
	/** Index in the stack of the current Java call's first argument. */
	private int base = 0;

	public LuaState(Globals globals) {
		this.globals = globals;
	}

	/** Sets a global table of the functions, each under its getName, and leaves it on the stack. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (final NamedJavaFunction function : functions) {
			module.set(function.getName(), new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs args) {
					return invokeJava(function, args);
				}
			});
		}
		globals.set(moduleName, module);
		stack.add(module);
	}

	private Varargs invokeJava(NamedJavaFunction function, Varargs args) {
		int outer = base;
		base = stack.size();
		try {
			for (int i = 1; i <= args.narg(); i++) {
				stack.add(args.arg(i));
			}
			int count = function.invoke(this);
			LuaValue[] results = new LuaValue[count];
			for (int i = 0; i < count; i++) {
				int index = stack.size() - count + i;
				results[i] = index >= base ? stack.get(index) : LuaValue.NIL;
			}
			return LuaValue.varargsOf(results);
		} finally {
			stack.subList(base, stack.size()).clear();
			base = outer;
		}
	}

	private LuaValue argument(int index) {
		int at = base + index - 1;
		return index > 0 && at < stack.size() ? stack.get(at) : LuaValue.NIL;
	}

	private static LuaError badArgument(int index, String expected, LuaValue value) {
		return new LuaError("bad argument #" + index + " (" + expected + " expected, got " + value.typename() + ")");
	}

	public String checkString(int index) {
		LuaValue value = argument(index);
		if (!value.isstring()) {
			throw badArgument(index, "string", value);
		}
		return value.tojstring();
	}

	public int checkInteger(int index) {
		LuaValue value = argument(index);
		if (!value.isnumber()) {
			throw badArgument(index, "number", value);
		}
		return value.toint();
	}

	public boolean checkBoolean(int index) {
		LuaValue value = argument(index);
		if (!value.isboolean()) {
			throw badArgument(index, "boolean", value);
		}
		return value.toboolean();
	}

	public void pushString(String value) {
		stack.add(value == null ? LuaValue.NIL : LuaValue.valueOf(value));
	}

	public void pushInteger(int value) {
		stack.add(LuaValue.valueOf(value));
	}

	public void pushBoolean(boolean value) {
		stack.add(LuaValue.valueOf(value));
	}

	/** Hands the object to Lua as it is: its fields and methods, or an array's elements from 1. */
	public void pushJavaObject(Object object) {
		stack.add(CoerceJavaToLua.coerce(object));
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	public void getGlobal(String name) {
		stack.add(globals.get(name));
	}

	/** Calls the function below the argCount values on top, leaving returnCount results (all when negative). */
	public void call(int argCount, int returnCount) {
		int at = stack.size() - argCount - 1;
		LuaValue function = stack.get(at);
		List<LuaValue> call = stack.subList(at, stack.size());
		LuaValue[] args = call.subList(1, call.size()).toArray(new LuaValue[argCount]);
		call.clear();
		Varargs results = function.invoke(LuaValue.varargsOf(args));
		int count = returnCount < 0 ? results.narg() : returnCount;
		for (int i = 1; i <= count; i++) {
			stack.add(results.arg(i));
		}
	}
}
