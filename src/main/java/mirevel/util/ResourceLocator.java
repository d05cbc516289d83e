/*
 * Resolves resource paths against a fixed root directory.
 */
package mirevel.util;

import java.io.File;

/**
 * 按配置文件所在目录定位资源文件
 */
public class ResourceLocator {

	private final File root;

	public ResourceLocator(File root) {
		this.root = root;
	}

	/**
	 * Absolute paths are returned unchanged, and relative paths are resolved under the root. For
	 * example, with root /cfg, "a.xml" becomes /cfg/a.xml.
	 */
	public File getFile(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(root, path);
	}

	public String getRoot() {
		return root.getPath();
	}
}
