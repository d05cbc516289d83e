/*
 * Parses a file, found through the ResourceLocator, with the IParser registered in Context under
 * (IParser.class, key). ServerImpl uses it this way for the CTL, with key Application.class. Any
 * parse exception is rethrown as an IllegalStateException that names the file.
 */
package mirevel.engine.parser;

import java.io.File;

import mirevel.IParser;
import mirevel.context.Context;
import mirevel.log.ILog;
import mirevel.util.ResourceLocator;

/**
 * 用(IParser.class, key)下登记的解析器解析文件
 */
public class TpelParser {

	private final ResourceLocator locator;

	private final ILog log;

	public TpelParser(ResourceLocator locator, ILog log) {
		this.locator = locator;
		this.log = log;
	}

	public Object parseFile(Object key, String path, boolean validate) {
		File file = locator.getFile(path);
		log.info("解析文件[%s]", file.getPath());
		// The parser must be registered before this call; ServerImpl stores it just before it
		// loads the CTL.
		IParser parser = Context.getInstance(IParser.class, key);
		try {
			return parser.parse(file, validate);
		} catch (Exception e) {
			throw new IllegalStateException("解析文件失败:" + file.getPath(), e);
		}
	}
}
