/*
 * Holds a public, replaceable static logger. The default anonymous Logger gives each overridden
 * method an empty body, so log calls do nothing until another Logger is assigned.
 */
package com.tj.base;

import com.tj.base.log.Logger;

public class Base {
	public static Logger logger = new Logger() {

		@Override
		public void w(String tag, String msg, Object... args) {
		}

		@Override
		public void v(String tag, String msg, Object... args) {
		}

		@Override
		public void i(String tag, String msg, Object... args) {
		}

		@Override
		public void e(String tag, String msg, Object... args) {
		}

		@Override
		public void e(String tag, String msg, Throwable throwable) {
		}

		@Override
		public void d(String tag, String msg, Object... args) {
		}
	};

}
