/*
 * Static helpers that read a file located by ResourceLocator into a byte array, write bytes to
 * such a file, and set or unset a Boolean that Context holds under the Blob key. WriteBlobInfo
 * takes bytes that Msg holds as a temporary value under a key, nulls that entry, and then writes
 * the bytes out.
 */
package mirevel.engine.db;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.Blob;

import mirevel.context.Context;
import mirevel.engine.context.Msg;
import mirevel.util.ResourceLocator;

public class DbBlobExpr {

	public static byte[] ReadBinaryFile(String path) throws IOException {
		ResourceLocator resLocator = Context.getInstance(ResourceLocator.class);
		File file = resLocator.getFile(path);
		return Files.toByteArray(file);
	}

	public static boolean WriteBlobInfo(String key, String path) throws IOException {
		byte[] data = (byte[]) Msg.getTmp(key);
		// The entry is nulled before the write, so the bytes are gone from Msg even if the write
		// then throws.
		Msg.setTmp(key, null);
		return WriteBinaryFile(data, path);
	}

	public static boolean WriteBinaryFile(byte[] data, String path) throws IOException {
		ResourceLocator resLocator = Context.getInstance(ResourceLocator.class);
		File file = resLocator.getFile(path);
		Files.write(data, file);
		return true;
	}

	public static boolean SupportMultiBlobRecord() {
		Context.putInstance(Boolean.class, Blob.class, Boolean.TRUE);
		return true;
	}

	public static boolean UnSupportMultiBlobRecord() {
		// This stores null under the same key rather than FALSE.
		Context.putInstance(Boolean.class, Blob.class, null);
		return true;
	}

}
