package com.tj.base.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
		
		// maxLen counts bytes, as the Content-Length a caller passes does. The text is decoded once
		// at the end, so a character whose bytes straddle two reads stays whole.
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		int n;
		byte[] buffer=new byte[4096];
		while((n=input.read(buffer))>=0) {
			out.write(buffer,0,n);
			if(maxLen>0 && out.size()>=maxLen) {
				break;
			}
		}
		return out.toString();
	}
}
