package system.lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CLRString {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

	/** .NET-style formatting: each {N} becomes String.valueOf(args[N]); other text is copied as it is. */
	public static String format(String format, Object... args) {
		Matcher m = PLACEHOLDER.matcher(format);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(args[Integer.parseInt(m.group(1))])));
		return m.appendTail(sb).toString();
	}
}
