/*
 * Converts each Chinese character in a string to pinyin with pinyin4j and joins adjacent syllables
 * with a delimiter. Other characters are copied as they are.
 */
package mirevel.atc.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public final class HZ2PYUtil {

	private HZ2PYUtil() {

	}

	/**
	 * 每个汉字取第一个读音(小写,无声调),相邻两个音节之间加deli,其他字符原样保留
	 */
	public static String HZ2PYByPinyin4j(String s, String deli) {
		// The format is fixed to lowercase without tone marks for every call.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		// Records whether the last output was a syllable, so deli goes only between two converted
		// characters in a row. Example: with characters X, a, Y, Z, where X, Y and Z have readings
		// px, py and pz, the result is px + a + py + deli + pz.
		boolean syllable = false;
		for (char c : s.toCharArray()) {
			String[] py;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// Rethrows the checked format exception as an unchecked one, so callers need no
				// throws clause.
				throw new IllegalArgumentException(e);
			}
			// A null or empty array means c has no reading. c is then copied as it is and resets
			// the delimiter state.
			if (py != null && py.length > 0) {
				if (syllable) {
					sb.append(deli);
				}
				// For a character with several readings, only the first is used.
				sb.append(py[0]);
				syllable = true;
			} else {
				sb.append(c);
				syllable = false;
			}
		}
		return sb.toString();
	}
}
