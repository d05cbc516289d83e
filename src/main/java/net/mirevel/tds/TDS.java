/*
 * Command-line entry point. It builds a server from the configuration file named in the first
 * argument and then runs each remaining argument as a request file. Responses go to a UTF-8
 * standard output.
 */
package net.mirevel.tds;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import mirevel.core.impl.ServerImpl;

/**
 * 启动:java -jar backend.jar 配置文件 [请求文件...]
 */
public final class TDS {

	/**
	 * True only while the server is being built and requests are running. It is volatile so other
	 * threads see the current value.
	 */
	private static volatile boolean runningSts = false;

	private TDS() {

	}

	public static boolean isRunningSts() {
		return runningSts;
	}

	public static void main(String[] args) throws Exception {
		// Without a configuration file the program exits with status 2.
		if (args.length < 1) {
			System.err.println("用法: java -jar backend.jar <配置文件> [请求文件...]");
			System.exit(2);
		}
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8"));
		boolean ok = true;
		runningSts = true;
		try {
			ServerImpl server = new ServerImpl(new File(args[0]));
			for (int i = 1; i < args.length; i++) {
				// The &= operator does not short-circuit, so every request file runs even after
				// one has failed. The exit status is 1 if any request failed.
				ok &= server.run(Files.toString(new File(args[i]), Charsets.UTF_8), out);
			}
		} finally {
			// The flag is reset even when construction or a request throws.
			runningSts = false;
		}
		System.exit(ok ? 0 : 1);
	}
}
