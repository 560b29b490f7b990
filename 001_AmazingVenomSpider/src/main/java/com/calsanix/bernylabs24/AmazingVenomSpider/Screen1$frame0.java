/*
 * Holds one screen-level variable and exposes two zero-argument procedures that each return the
 * logical negation of that variable through the runtime's "not" primitive. A caller invokes
 * lambda$Fn58 or lambda$Fn60; match0 accepts the call with no arguments, then apply0 picks the
 * body by selector. If the variable still holds a Package instance, reading it signals an "Unbound
 * Variable" error instead of negating it.
 */
package com.calsanix.bernylabs24.AmazingVenomSpider;

import com.google.youngandroid.runtime;

import gnu.expr.ModuleBody;
import gnu.expr.ModuleMethod;
import gnu.lists.LList;
import gnu.mapping.CallContext;

import kawa.lib.strings;

public class Screen1$frame0 extends ModuleBody {

	/**
	 * Value of the TouchedAnySprite variable; a Package instance means it is unbound.
	 */
	Object $touchedAnySprite;
	/**
	 * Selector 1; apply0 routes it to lambda59.
	 */
	final ModuleMethod lambda$Fn58;
	/**
	 * Selector 2; apply0 routes it to lambda61.
	 */
	final ModuleMethod lambda$Fn60;

	/**
	 * Compares property Screen1.Lit16 of Screen1.Lit181 with true through the runtime's equality
	 * primitive.
	 */
	static Object lambda60() throws Throwable {
		return runtime
				.callYailPrimitive(
						runtime.yail$Mnequal$Qu,
						LList.list2(runtime.getProperty$1(Screen1.Lit181,
								Screen1.Lit16), Boolean.TRUE), Screen1.Lit208,
						"=");
	}

	/**
	 * Same test as lambda60, but on Screen1.Lit15 and with its own label constant.
	 */
	static Object lambda62() throws Throwable {
		return runtime
				.callYailPrimitive(
						runtime.yail$Mnequal$Qu,
						LList.list2(runtime.getProperty$1(Screen1.Lit15,
								Screen1.Lit16), Boolean.TRUE), Screen1.Lit210,
						"=");
	}

	Object lambda59() throws Throwable {
		return runtime
				.callYailPrimitive(
						runtime.yail$Mnnot,
						LList.list1($touchedAnySprite instanceof Package
								? runtime
										.signalRuntimeError(strings
												.stringAppend(
														"The variable ",
														runtime.getDisplayRepresentation(Screen1.Lit202),
														" is not bound in the current context"),
												"Unbound Variable")
								: $touchedAnySprite), Screen1.Lit207,
						"not");
	}

	Object lambda61() throws Throwable {
		return runtime
				.callYailPrimitive(
						runtime.yail$Mnnot,
						LList.list1($touchedAnySprite instanceof Package
								? runtime
										.signalRuntimeError(strings
												.stringAppend(
														"The variable ",
														runtime.getDisplayRepresentation(Screen1.Lit202),
														" is not bound in the current context"),
												"Unbound Variable")
								: $touchedAnySprite), Screen1.Lit209,
						"not");
	}

	/**
	 * These selectors must match the case labels in apply0 and match0.
	 */
	public Screen1$frame0() {
		this.lambda$Fn58 = new ModuleMethod(this, 1, null, 0);
		this.lambda$Fn60 = new ModuleMethod(this, 2, null, 0);
	}

	public Object apply0(ModuleMethod moduleMethod) throws Throwable {
		switch (moduleMethod.selector) {
		case 1:
			return lambda59();
		case 2:
			return lambda61();
		default:
			return super.apply0(moduleMethod);
		}
	}

	/**
	 * Returning 0 accepts a no-argument call for selectors 1 and 2; other selectors fall back to
	 * ModuleBody.
	 */
	public int match0(ModuleMethod moduleMethod, CallContext callContext) {
		switch (moduleMethod.selector) {
		case 1:
			callContext.proc = moduleMethod;
			callContext.pc = 0;
			return 0;
		case 2:
			callContext.proc = moduleMethod;
			callContext.pc = 0;
			return 0;
		default:
			return super.match0(moduleMethod, callContext);
		}
	}
}
