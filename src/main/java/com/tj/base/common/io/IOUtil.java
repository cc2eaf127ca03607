package com.tj.base.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtil {

	/**
	 * 将输入流中的字符串读入内存中，不管输入流是否有结束标识
	 * 
	 * @param input
	 * @param maxLen 最大长度限制，用于避免读完整个流，为0时返回空串，小于0时无限制
	 * @return
	 * @throws IOException
	 */
	public static String dumpInputStream(InputStream input,int maxLen) throws IOException {
		if(maxLen==0) return "";
		
		StringBuffer sb=new StringBuffer();
		int n;
		// A reader keeps a character whose bytes straddle two reads whole.
		InputStreamReader reader=new InputStreamReader(input);
		char[] b1=new char[4096];
		while((n=reader.read(b1))>=0) {
			sb.append(b1,0,n);
			if(maxLen>0 && sb.length()>=maxLen) {
				break;
			}
		}
		return sb.toString();
	}
}
