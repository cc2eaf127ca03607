package com.tj.base.common;

public class ThreadUtil {
	/**
	 * 
	 * @param t
	 * @return 유효하고 살아있는 쓰래드인가를 돌려준다.
	 */
	public static boolean isAlive(Thread t) {
		// A null thread counts as not alive, so callers need no null check.
		return t != null && t.isAlive();
	}
	/**
	 * 쓰래드가 유효할때에만 Interrupt를 발송한다.(NullPointer에서의 보호를 위함)
	 * @param t
	 */
	public static void interrupt(Thread t) {
		if (isAlive(t)) {
			t.interrupt();
		}
	}
}
