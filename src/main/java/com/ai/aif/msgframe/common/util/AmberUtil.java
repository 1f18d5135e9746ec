/*
 * Holds a single process-wide flag, starting false; callers change it through the returned
 * AtomicBoolean.
 */
package com.ai.aif.msgframe.common.util;

import java.util.concurrent.atomic.AtomicBoolean;

public class AmberUtil {
	private final static AtomicBoolean IS_CONSUMED = new AtomicBoolean(false);

	/**
	 * 当前进程是否存在订阅
	 */
	public static AtomicBoolean getIsconsumed() {
		return IS_CONSUMED;
	}
}
