/*
 * GenericTokenParser preset to the #{ and } delimiters. The handler's return value replaces each
 * token in the parsed text.
 */
package mirevel.db.parsing;

import org.apache.ibatis.parsing.GenericTokenParser;
import org.apache.ibatis.parsing.TokenHandler;

/**
 * 将SQL中的每个#{...}交给TokenHandler处理
 */
public class SqlParser extends GenericTokenParser {

	public SqlParser(TokenHandler handler) {
		super("#{", "}", handler);
	}
}
