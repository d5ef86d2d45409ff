/*
 * Turns print templates into structured lines and measures how wide text prints. parsePrintLines
 * splits a template into lines and skips those starting with %%. Each remaining line is cut into
 * PrintLineItem pieces: text inside bracket tags such as [B...B] gets that tag's PrintAction, and
 * the rest becomes NORMAL. parseText gives each character a width and wraps the text and widths in
 * a PrintText, and padding is built through a static, replaceable SpaceCharGenerator.
 * parseKeywords reads keyword strings from a %%关键字: line, which parsePrintLines itself skips.
 */
package com.telnevex.printer.format;

import com.telnevex.printer.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 提供一些工具方法，例如字符解析成指定宽度的PrintText对象
 */
public class PrintUtil {

	/**
	 * Template for one tag kind: @%@ becomes a single flag letter that must open and close the
	 * tag, possibly beside other flag letters, and group 1 is the inner text. The letters next to
	 * the flag are matched greedily, so uppercase W, H, B, C, L or R at the edge of the text count
	 * as flags: [WColaW] yields group 1 "ola".
	 */
	private static final String F_PATTERN = "\\[[WHBCLR]*?@%@[WHBCLR]*(.*?)[WHBCLR]*?@%@[WHBCLR]*?\\]";
	private static final Pattern WPattern = Pattern.compile(F_PATTERN.replace("@%@", "W"));
	private static final Pattern HPattern = Pattern.compile(F_PATTERN.replace("@%@", "H"));
	private static final Pattern BPattern = Pattern.compile(F_PATTERN.replace("@%@", "B"));
	private static final Pattern CPattern = Pattern.compile(F_PATTERN.replace("@%@", "C"));
	private static final Pattern LPattern = Pattern.compile(F_PATTERN.replace("@%@", "L"));
	private static final Pattern RPattern = Pattern.compile(F_PATTERN.replace("@%@", "R"));

	public static interface SpaceCharGenerator {
		public String get(int len);
		public String get(String c, int len);
	}

	public static class DefSpaceCharGenerator implements SpaceCharGenerator {
		@Override public String get(int len) {
			return get(" ", len);
		}
		/**
		 * len counts copies, not print width: get("中", 3) gives "中中中", which parseText measures as
		 * 6 at charLength 1. Zero or negative len gives an empty string.
		 */
		@Override public String get(String c, int len) {
			if (len <= 0) {
				return "";
			}
			if (len == 1) {
				return c;
			}
			StringBuilder sb = new StringBuilder("");
			for (int i = 0; i < len; i++) {
				sb.append(c);
			}
			return sb.toString();
		}
	}
	/**
	 * Shared by every caller; setSpaceCharGenerator swaps it for all later padding calls.
	 */
	private static SpaceCharGenerator spaceCharGenerator = new DefSpaceCharGenerator();
	public static void setSpaceCharGenerator(SpaceCharGenerator generator){
		spaceCharGenerator = generator;
	}
	
	public static PrintText parseText(String text) {
		return parseText(text, 1, new char[] {});
	}

	public static int length(char c) {
		PrintText text = parseText(null, new char[] { c }, 1, new char[] {});
		return text.length();
	}

	public static PrintText parseText(String text, int charLength, char[] strongKeywords) {
		return parseText(text, text, charLength, strongKeywords);
	}

	public static PrintText parseText(String formatText, String text, int charLength, char[] strongKeywords) {
		char[] chars = text.toCharArray();
		return parseText(formatText, chars, charLength, strongKeywords);
	}

	/**
	 * 字符解析成指定宽度的PrintText对象
	 * 
	 * @param formatText 传入的真实文本，可能含有格式化编码
	 * @param chars 转换后的文本
	 * @param charLength 半角字符的宽度
	 * @param strongKeywords 强宽字符集
	 */
	public static PrintText parseText(String formatText, char[] chars, int charLength, char[] strongKeywords) {
		// Widths: U+3000 gets 2*charLength, even if it is a keyword; chars 32 to 255 get
		// charLength; control chars below 32 keep 0; chars above 255 get 2*charLength. A strong
		// keyword instead gets a fixed 2 (up to 255) or 4 (above 255), whatever charLength is.
		// With charLength 2, "A中" gives [2, 4].
		int[] cls = new int[chars.length];
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == 12288) {
				cls[i] = charLength * 2;
			} else if (c >= 0 && c <= 255) {
				if (c >= 32) {
					if (isKeywordChar(strongKeywords, c)) {
						cls[i] = 2;
					} else {
						cls[i] = charLength;
					}
				}
			} else {
				if (isKeywordChar(strongKeywords, c)) {
					cls[i] = 4;
				} else {
					cls[i] = charLength * 2;
				}
			}
		}
		return new PrintText(formatText, chars, cls);
	}

	private static boolean isKeywordChar(char[] strongKeywords, char c) {
		if (strongKeywords.length == 0) {
			return false;
		}
		for (char sk : strongKeywords) {
			if (sk == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取指定宽度的空格
	 */
	public static PrintText getSpaceCharWithLen(int len) {
		return PrintUtil.parseText(spaceCharGenerator.get(len));
	}
	
	/**
	 * 获取指定宽度的特殊字符
	 */
	public static PrintText getCharWithLen(String c, int len) {
		return PrintUtil.parseText(spaceCharGenerator.get(c, len));
	}

	public static List<PrintLine> parsePrintLines(String pattern) {
		// The appended %% line is always skipped below, but it stops split from dropping trailing
		// empty strings, so "a\n\n" yields three lines: "a", "" and "". A lone \r is not
		// normalised.
		String[] lines = (pattern + "\n%%").replace("\r\n", "\n").replace("\n\r", "\n").split("\n");
		List<PrintLine> printLines = new ArrayList<PrintLine>();
		for (String strLine : lines) {
			if (strLine.trim().startsWith("%%")) {
				continue;
			}
			List<PrintInLine> inLines = new ArrayList<PrintInLine>();
			// A span found by several patterns is merged into the existing entry that equals it,
			// so one entry can carry several actions. Entries are then sorted by match position.
			matcherAndFind(inLines, WPattern, strLine, PrintAction.WIDTH);
			matcherAndFind(inLines, HPattern, strLine, PrintAction.HEIGHT);
			matcherAndFind(inLines, BPattern, strLine, PrintAction.BOLD);
			matcherAndFind(inLines, CPattern, strLine, PrintAction.CENTER);
			matcherAndFind(inLines, LPattern, strLine, PrintAction.LEFT);
			matcherAndFind(inLines, RPattern, strLine, PrintAction.RIGHT);
			Collections.sort(inLines, new Comparator<PrintInLine>() {
				@Override public int compare(PrintInLine a, PrintInLine b) {
					return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1);
				}
			});

			List<PrintLineItem> items = new ArrayList<PrintLineItem>();
			int start = 0;
			// Each untagged gap before a tag becomes a NORMAL item, then the tag's inner text with
			// its actions; start jumps to the tag's end so brackets and flags are not printed.
			// "合计[B10元B]" gives NORMAL "合计" and BOLD "10元".
			for (int i = 0; i < inLines.size(); i++) {
				PrintInLine l = inLines.get(i);
				if (l.start > start) {
					items.add(new PrintLineItem(PrintAction.NORMAL, strLine.substring(start, l.start)));
				}
				items.add(new PrintLineItem(l.list, l.text));
				start = l.end;
			}
			if (start < strLine.length()) {
				items.add(new PrintLineItem(PrintAction.NORMAL, strLine.substring(start)));
			}
			printLines.add(new PrintLine(items));
		}
		return printLines;
	}

	private static void matcherAndFind(List<PrintInLine> inLines, Pattern pattern, String line, PrintAction action) {
		Matcher matcher = pattern.matcher(line);
		while (matcher.find()) {
			PrintInLine inLine = new PrintInLine(matcher.start(), matcher.end(), matcher.group(1));
			int index = inLines.indexOf(inLine);
			if (index != -1) {
				inLines.get(index).addAction(action);
			} else {
				inLines.add(inLine);
				inLine.addAction(action);
			}
		}
	}

	/**
	 * 解析模板中输入的要强制宽度的字符
	 */
	public static HashSet<String> parseKeywords(String template) {
		String startStr = "\n%%关键字:";
		int index = template.indexOf(startStr);
		HashSet<String> set = new HashSet<String>();
		if (index > -1) {
			// Removing each backslash, newline, %% sequence lets a keyword line ending in \
			// continue on the next %% line. The marker must follow a newline, so it is not found
			// on the first line. Entries split on either comma are not trimmed.
			String text = template.substring(index + startStr.length()).replaceAll("\\\\(\r\n|\n)%%", "");
			int endIndex = text.indexOf("\n");
			if (-1 == endIndex) {
				endIndex = text.length();
			}
			String keywordsStr = text.substring(0, endIndex);
			if (StringUtil.isNotEmpty(keywordsStr)) {
				String[] keywords = keywordsStr.split("，|,");
				Collections.addAll(set, keywords);
			}
		}
		return set;
	}

}
