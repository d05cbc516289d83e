/*
 * Lets a component add its own Digester rules to a DigestParserBuilder through config().
 */
package mirevel.parser;

public interface ParserConfig {

	void config(DigestParserBuilder builder);

}
