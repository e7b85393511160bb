/*
 * Copies a stream to its end in 1024-byte chunks; closing and flushing are left to the caller.
 */
package com.inqbarna.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class IQUtils {


	static void copyStream( InputStream is, OutputStream os ) throws IOException {
		byte [] bytes = new byte[1024];
		int count = is.read(bytes, 0, 1024);
		while ( count >= 0 ) {
			os.write(bytes, 0, count);
			count = is.read(bytes, 0, 1024);
		}
	}

}
