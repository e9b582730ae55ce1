/*
 * Formats values in the style of C printf. The constructor splits a format string into a list of
 * FormatSpecifier pieces, with literal text alternating with parsed %-specifications. Each sprintf
 * overload walks that list in order: it appends literals, turns %% into a percent sign and gives
 * every other piece a value to format. The locale's DecimalFormatSymbols are captured first and
 * copied into each piece, which uses them for the decimal separator in floating output. The array
 * overload takes values, widths and precisions from its arguments in sequence or by 1-based
 * position, while the single-value overloads apply one value to every specification.
 */
package com.ibm.crypto.provider;

import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

class PrintfFormat {

	/**
	 * The pieces in format order; a piece whose conversion character is zero holds literal text.
	 */
	private Vector specs;

	/**
	 * Scan cursor shared by the constructor and nextSegment: the index of the '%' that starts the
	 * next specification, or the format length once none remain.
	 */
	private int pos;

	private DecimalFormatSymbols symbols;

	/**
	 * Uses the JVM default locale for the decimal separator.
	 */
	public PrintfFormat(String format) throws IllegalArgumentException {
		this(Locale.getDefault(), format);
	}

	public PrintfFormat(Locale loc, String format)
			throws IllegalArgumentException {
		this.specs = new Vector();
		this.pos = 0;
		this.symbols = null;
		// This must run before the first FormatSpecifier is created below, because each piece
		// copies these symbols in its constructor; a piece built earlier would hold null and fail
		// when it formats a floating value.
		this.symbols = new DecimalFormatSymbols(loc);
		// Worked split of "a%5d b%%": literal "a", spec "%5d", literal " b", spec "%%", then an
		// empty literal once nextSegment finds no further '%'.
		String seg = nextSegment(format, 0);
		if (seg != null) {
			FormatSpecifier fs = new FormatSpecifier(this);
			fs.setLiteral(seg);
			this.specs.addElement(fs);
		}
		while (true) {
			try {
				if (this.pos == -1 || this.pos >= format.length())
					break;
			} catch (IllegalArgumentException e) {
				throw e;
			}
			int l;
			// find the conversion character that ends this specification
			for (l = this.pos + 1; l < format.length(); l++) {
				char c = '\0';
				try {
					c = format.charAt(l);
					if (c == 'i' || c == 'd' || c == 'f' || c == 'g' || c == 'G'
							|| c == 'o' || c == 'x' || c == 'X' || c == 'e'
							|| c == 'E' || c == 'c' || c == 's' || c == '%')
						break;
				} catch (IllegalArgumentException e) {
					throw e;
				}
			}

			// The clamp makes a specification with no conversion letter run to the end of the
			// format, and FormatSpecifier then rejects it with IllegalArgumentException; for
			// example, a trailing "%5" ends on '5'.
			int r = Math.min(l + 1, format.length());
			FormatSpecifier spec = new FormatSpecifier(this, format.substring(
					this.pos, r));
			this.specs.addElement(spec);
			seg = nextSegment(format, r);
			if (seg != null) {
				FormatSpecifier segment = new FormatSpecifier(this);
				segment.setLiteral(seg);
				this.specs.addElement(segment);
			}
		}
	}

	/**
	 * Returns the text from start up to the next '%' or the end, and leaves pos at that '%' or at
	 * s.length(). It never returns null, so callers always add a literal piece, which is empty
	 * when a specification ends the format or is directly followed by another.
	 */
	private String nextSegment(String s, int start) {
		String segment = "";
		try {
			this.pos = s.indexOf("%", start);
			if (this.pos == -1)
				this.pos = s.length();
		} catch (IllegalArgumentException e) {
			throw e;
		}
		segment = s.substring(start, this.pos);
		return segment;
	}

	/**
	 * Formats each piece against arguments, with argsUsed as a 0-based index. Too few arguments
	 * raise ArrayIndexOutOfBoundsException, and a width or precision argument that is not an
	 * Integer raises ClassCastException.
	 */
	public String sprintf(Object arguments[]) {
		Enumeration specList = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		int argsUsed = 0;
		StringBuffer buf = new StringBuffer();
		while (specList.hasMoreElements()) {
			fmt = (FormatSpecifier) specList.nextElement();
			c = fmt.getConversionCharacter();
			try {
				// Literal and %% pieces consume no argument.
				if (c == 0) {
					buf.append(fmt.getLiteral());
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (c == '%') {
					buf.append("%");
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			// An n$ position is 1-based, so %2$d reads arguments[1]. Positional specs leave
			// argsUsed at that index instead of advancing it, so with {"a","b"} the format "%2$s
			// %s" yields "b b".
			if (fmt.isPositionalSpecification()) {
				argsUsed = fmt.getArgumentPosition() - 1;
				if (fmt.isPositionalFieldWidth())
					fmt.setFieldWidthWithArg(((Integer) arguments[fmt.getFieldWidthArgumentPosition() - 1]).intValue());
				if (fmt.isPositionalPrecision())
					fmt.setPrecisionWithArg(((Integer) arguments[fmt.getPrecisionArgumentPosition() - 1]).intValue());
			} else {
				try {
					// A sequential * width and * precision each take the next argument, in that
					// order, before the value: "%*.*f" with {8, 2, 3.14159} formats 3.14159 at
					// width 8 with 2 decimals.
					if (fmt.isVariableFieldWidth()) {
						fmt.setFieldWidthWithArg(((Integer) arguments[argsUsed]).intValue());
						argsUsed++;
					}
				} catch (IllegalArgumentException e) {
					throw e;
				}
				try {
					if (fmt.isVariablePrecision()) {
						fmt.setPrecisionWithArg(((Integer) arguments[argsUsed]).intValue());
						argsUsed++;
					}
				} catch (IllegalArgumentException e) {
					throw e;
				}
			}
			try {
				// Dispatch on the runtime type: Byte, Short, Integer and Character go to
				// formatIntegral, Long to formatLong, Float and Double to formatFloating, and
				// String to formatString; anything else, null included, reaches formatObject.
				if (arguments[argsUsed] instanceof Byte) {
					buf.append(fmt.formatIntegral(((Byte) arguments[argsUsed]).byteValue()));
					if (!fmt.isPositionalSpecification())
						argsUsed++;
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (arguments[argsUsed] instanceof Short) {
					buf.append(fmt.formatIntegral(((Short) arguments[argsUsed])
							.shortValue()));
					if (!fmt.isPositionalSpecification())
						argsUsed++;
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (arguments[argsUsed] instanceof Integer) {
					buf.append(fmt.formatIntegral(((Integer) arguments[argsUsed])
							.intValue()));
					if (!fmt.isPositionalSpecification())
						argsUsed++;
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (arguments[argsUsed] instanceof Long) {
					buf.append(fmt.formatLong(((Long) arguments[argsUsed])
							.longValue()));
					if (!fmt.isPositionalSpecification())
						argsUsed++;
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (arguments[argsUsed] instanceof Float) {
					buf.append(fmt.formatFloating(((Float) arguments[argsUsed])
							.floatValue()));
					if (!fmt.isPositionalSpecification())
						argsUsed++;
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (arguments[argsUsed] instanceof Double) {
					buf.append(fmt.formatFloating(((Double) arguments[argsUsed])
							.doubleValue()));
					if (!fmt.isPositionalSpecification())
						argsUsed++;
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (arguments[argsUsed] instanceof Character) {
					buf.append(fmt.formatIntegral(((Character) arguments[argsUsed])
							.charValue()));
					if (!fmt.isPositionalSpecification())
						argsUsed++;
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (arguments[argsUsed] instanceof String) {
					buf.append(fmt.formatString((String) arguments[argsUsed]));
					if (!fmt.isPositionalSpecification())
						argsUsed++;
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			buf.append(fmt.formatObject(arguments[argsUsed]));
			if (!fmt.isPositionalSpecification())
				argsUsed++;
		}
		return buf.toString();
	}

	/**
	 * Emits only literal text and %% pieces; any other specification produces no output.
	 */
	public String sprintf() {
		Enumeration specList = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (specList.hasMoreElements()) {
			fmt = (FormatSpecifier) specList.nextElement();
			c = fmt.getConversionCharacter();
			try {
				if (c == 0) {
					buf.append(fmt.getLiteral());
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			if (c == '%')
				buf.append("%");
		}
		return buf.toString();
	}

	/**
	 * Formats the same int with every specification; no * width or precision is read here, so each
	 * piece uses the width and precision it currently holds.
	 */
	public String sprintf(int i) throws IllegalArgumentException {
		Enumeration specList = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (specList.hasMoreElements()) {
			fmt = (FormatSpecifier) specList.nextElement();
			c = fmt.getConversionCharacter();
			try {
				if (c == 0) {
					buf.append(fmt.getLiteral());
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (c == '%') {
					buf.append("%");
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			buf.append(fmt.formatIntegral(i));
		}
		return buf.toString();
	}

	/**
	 * Same walk as sprintf(int); formatLong may route the value on to formatFloating or
	 * formatString, depending on the conversion letter.
	 */
	public String sprintf(long l) throws IllegalArgumentException {
		Enumeration specList = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (specList.hasMoreElements()) {
			fmt = (FormatSpecifier) specList.nextElement();
			c = fmt.getConversionCharacter();
			try {
				if (c == 0) {
					buf.append(fmt.getLiteral());
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (c == '%') {
					buf.append("%");
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			buf.append(fmt.formatLong(l));
		}
		return buf.toString();
	}

	/**
	 * Integer conversions such as %d truncate the double toward zero through formatLong.
	 */
	public String sprintf(double d) throws IllegalArgumentException {
		Enumeration specList = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (specList.hasMoreElements()) {
			fmt = (FormatSpecifier) specList.nextElement();
			c = fmt.getConversionCharacter();
			try {
				if (c == 0) {
					buf.append(fmt.getLiteral());
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (c == '%') {
					buf.append("%");
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			buf.append(fmt.formatFloating(d));
		}
		return buf.toString();
	}

	/**
	 * formatString ignores the conversion letter, so %d with "12" prints "12" as text, padded with
	 * spaces.
	 */
	public String sprintf(String s) throws IllegalArgumentException {
		Enumeration specList = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (specList.hasMoreElements()) {
			fmt = (FormatSpecifier) specList.nextElement();
			c = fmt.getConversionCharacter();
			try {
				if (c == 0) {
					buf.append(fmt.getLiteral());
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (c == '%') {
					buf.append("%");
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			buf.append(fmt.formatString(s));
		}
		return buf.toString();
	}

	/**
	 * Applies the same type dispatch as the array overload to o, once for every specification.
	 */
	public String sprintf(Object o) throws IllegalArgumentException {
		Enumeration specList = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (specList.hasMoreElements()) {
			fmt = (FormatSpecifier) specList.nextElement();
			c = fmt.getConversionCharacter();
			try {
				if (c == 0) {
					buf.append(fmt.getLiteral());
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (c == '%') {
					buf.append("%");
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (o instanceof Byte) {
					buf.append(fmt.formatIntegral(((Byte) o).byteValue()));
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (o instanceof Short) {
					buf.append(fmt.formatIntegral(((Short) o).shortValue()));
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (o instanceof Integer) {
					buf.append(fmt.formatIntegral(((Integer) o).intValue()));
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (o instanceof Long) {
					buf.append(fmt.formatLong(((Long) o).longValue()));
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (o instanceof Float) {
					buf.append(fmt.formatFloating(((Float) o).floatValue()));
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (o instanceof Double) {
					buf.append(fmt.formatFloating(((Double) o).doubleValue()));
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (o instanceof Character) {
					buf.append(fmt.formatIntegral(((Character) o).charValue()));
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				if (o instanceof String) {
					buf.append(fmt.formatString((String) o));
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			buf.append(fmt.formatObject(o));
		}
		return buf.toString();
	}

	/**
	 * Lets the nested FormatSpecifier constructor read the owner's locale symbols.
	 */
	static DecimalFormatSymbols symbolsOf(PrintfFormat pf) {
		return pf.symbols;
	}

	/**
	 * One piece of a format: literal text, or one C printf specification
	 * (flags, width, precision, argument positions and a conversion character).
	 */
	static class FormatSpecifier {

		/**
		 * Of these symbols only the decimal separator is used.
		 */
		private final DecimalFormatSymbols symbols;
		/**
		 * Text for a literal piece; conversion stays '\0' for such pieces, and that is how sprintf
		 * tells them apart.
		 */
		private String literal = "";
		private char conversion = '\0';
		private boolean leftAlign;
		private boolean plus;
		private boolean space;
		private boolean zeroPad;
		private boolean alternate;
		/**
		 * -1 means there is no minimum field width.
		 */
		private int width = -1;
		/**
		 * -1 means there is no precision; integer conversions then allow zero padding, and
		 * floating conversions default to 6 digits.
		 */
		private int precision = -1;
		/**
		 * 1-based argument index from n$; 0 means the value is taken in sequence.
		 */
		private int argumentPosition;
		private boolean variableWidth;
		/**
		 * 1-based index from *m$; when variableWidth is set and this is 0, the width comes from
		 * the next sequential argument.
		 */
		private int widthArgumentPosition;
		private boolean variablePrecision;
		private int precisionArgumentPosition;

		FormatSpecifier(PrintfFormat owner) {
			this.symbols = symbolsOf(owner);
		}

		/**
		 * Parses %[n$][flags][width|*[m$]][.precision|.*[m$]][hlL]conversion. For "%2$-08.3f" this
		 * gives position 2, left-align and zero flags, width 8, precision 3 and conversion 'f'.
		 */
		FormatSpecifier(PrintfFormat owner, String spec) throws IllegalArgumentException {
			this(owner);
			if (spec.length() < 2 || spec.charAt(0) != '%')
				throw new IllegalArgumentException("bad format specification: " + spec);
			int i = 1;
			int[] number = new int[1];
			// Digits count as a position only when '$' follows; otherwise they are read again as
			// flags and width, so in "%05d" the '0' becomes the zero-pad flag and 5 the width.
			int next = digits(spec, i, number);
			if (next > i && next < spec.length() && spec.charAt(next) == '$') {
				argumentPosition = number[0];
				i = next + 1;
			}
			for (; i < spec.length(); i++) {
				char c = spec.charAt(i);
				if (c == '-')
					leftAlign = true;
				else if (c == '+')
					plus = true;
				else if (c == ' ')
					space = true;
				else if (c == '0')
					zeroPad = true;
				else if (c == '#')
					alternate = true;
				else
					break;
			}
			if (i < spec.length() && spec.charAt(i) == '*') {
				variableWidth = true;
				next = digits(spec, ++i, number);
				if (next > i && next < spec.length() && spec.charAt(next) == '$') {
					widthArgumentPosition = number[0];
					i = next + 1;
				}
			} else {
				next = digits(spec, i, number);
				if (next > i)
					width = number[0];
				i = next;
			}
			if (i < spec.length() && spec.charAt(i) == '.') {
				i++;
				if (i < spec.length() && spec.charAt(i) == '*') {
					variablePrecision = true;
					next = digits(spec, ++i, number);
					if (next > i && next < spec.length() && spec.charAt(next) == '$') {
						precisionArgumentPosition = number[0];
						i = next + 1;
					}
				} else {
					// A '.' with no digits gives precision 0, as in "%.f".
					i = digits(spec, i, number);
					precision = number[0];
				}
			}
			while (i < spec.length() - 1 && "hlL".indexOf(spec.charAt(i)) >= 0)
				i++;
			conversion = spec.charAt(spec.length() - 1);
			// Parsing must stop exactly on the final character, which must be a known conversion;
			// "%5zd" stops at 'z' and is rejected.
			if (i != spec.length() - 1 || "diouxXfeEgGcs%".indexOf(conversion) < 0)
				throw new IllegalArgumentException("bad format specification: " + spec);
		}

		/** Reads the decimal digits from index i into number[0]; returns the index after them. */
		private static int digits(String s, int i, int[] number) {
			// number[0] stays 0 when there are no digits, so callers compare the returned index
			// with i to tell.
			number[0] = 0;
			while (i < s.length() && Character.isDigit(s.charAt(i)))
				number[0] = number[0] * 10 + (s.charAt(i++) - '0');
			return i;
		}

		void setLiteral(String text) {
			literal = text;
		}

		String getLiteral() {
			return literal;
		}

		char getConversionCharacter() {
			return conversion;
		}

		boolean isPositionalSpecification() {
			return argumentPosition > 0;
		}

		int getArgumentPosition() {
			return argumentPosition;
		}

		boolean isVariableFieldWidth() {
			return variableWidth;
		}

		boolean isPositionalFieldWidth() {
			return widthArgumentPosition > 0;
		}

		int getFieldWidthArgumentPosition() {
			return widthArgumentPosition;
		}

		boolean isVariablePrecision() {
			return variablePrecision;
		}

		boolean isPositionalPrecision() {
			return precisionArgumentPosition > 0;
		}

		int getPrecisionArgumentPosition() {
			return precisionArgumentPosition;
		}

		void setFieldWidthWithArg(int w) {
			// A negative width argument means left alignment, as in C: -5 gives width 5 aligned
			// left.
			leftAlign |= w < 0;
			width = Math.abs(w);
		}

		void setPrecisionWithArg(int p) {
			precision = p < 0 ? -1 : p;
		}

		String formatIntegral(int x) {
			// o, x and X read the int as unsigned 32-bit, so -1 prints "ffffffff" rather than
			// sixteen f's.
			if ("oxX".indexOf(conversion) >= 0)
				return formatLong(x & 0xffffffffL);
			return formatLong(x);
		}

		String formatLong(long x) {
			if ("feEgG".indexOf(conversion) >= 0)
				return formatFloating(x);
			if (conversion == 'c')
				return pad("", String.valueOf((char) x), false);
			if (conversion == 's')
				return formatString(String.valueOf(x));
			boolean signed = conversion == 'd' || conversion == 'i' || conversion == 'u';
			int radix = conversion == 'o' ? 8 : conversion == 'd' || conversion == 'i' || conversion == 'u' ? 10 : 16;
			// Math.abs(Long.MIN_VALUE) is still negative, so that value's digits are set
			// explicitly on the next line.
			String body = signed ? String.valueOf(Math.abs(x)).replace("-", "") : Long.toUnsignedString(x, radix);
			if (x == Long.MIN_VALUE && signed)
				body = "9223372036854775808";
			if (conversion == 'X')
				body = body.toUpperCase(Locale.ROOT);
			// As in C, zero with precision 0 prints no digits.
			if (precision == 0 && x == 0)
				body = "";
			// Precision gives a minimum digit count: 42 with precision 5 becomes "00042", and pad
			// then refuses zero padding.
			while (body.length() < precision)
				body = "0" + body;
			String prefix = signed ? sign(x < 0) : "";
			if (alternate && conversion == 'o' && !body.startsWith("0"))
				body = "0" + body;
			// "%#08x" with 255 gives prefix "0x" and body "ff", which pad fills to "0x0000ff".
			if (alternate && x != 0 && (conversion == 'x' || conversion == 'X'))
				prefix = conversion == 'x' ? "0x" : "0X";
			return pad(prefix, body, precision < 0);
		}

		String formatFloating(double d) {
			if ("diouxXc".indexOf(conversion) >= 0)
				return formatLong((long) d);
			if (conversion == 's')
				return formatString(String.valueOf(d));
			boolean upper = Character.isUpperCase(conversion);
			// 1/d is negative infinity only for -0.0, so negative zero keeps its minus sign.
			String prefix = sign(d < 0 || (d == 0 && 1 / d < 0));
			double a = Math.abs(d);
			// NaN and infinity are never zero padded, and NaN gets no sign or plus flag.
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				String word = Double.isNaN(d) ? "nan" : "inf";
				return pad(Double.isNaN(d) ? "" : prefix, upper ? word.toUpperCase(Locale.ROOT) : word, false);
			}
			int p = precision < 0 ? 6 : precision;
			String body;
			if (conversion == 'g' || conversion == 'G') {
				p = Math.max(p, 1);
				// The exponent is taken after rounding to p significant digits. For 0.0001234 with
				// p 6 the result is "1.23400e-04"; since -4 is in range, it is printed in fixed
				// form with 9 decimals, giving "0.000123400". For 1234567 the exponent 6 is not
				// below 6, so "1.23457e+06" is kept.
				String e = String.format(Locale.ROOT, "%." + (p - 1) + "e", a);
				int exponent = Integer.parseInt(e.substring(e.indexOf('e') + 1));
				body = exponent < p && exponent >= -4
						? String.format(Locale.ROOT, "%." + (p - 1 - exponent) + "f", a) : e;
				// Without '#', trailing zeros and a bare point are removed from the mantissa only:
				// "0.000123400" becomes "0.0001234", and any exponent stays as it is.
				if (!alternate && body.indexOf('.') >= 0) {
					int cut = body.indexOf('e') < 0 ? body.length() : body.indexOf('e');
					String mantissa = body.substring(0, cut).replaceAll("0+$", "").replaceAll("\\.$", "");
					body = mantissa + body.substring(cut);
				}
			} else {
				body = String.format(Locale.ROOT, "%" + (alternate ? "#" : "") + "." + p + (conversion == 'f' ? "f" : "e"), a);
			}
			if (upper)
				body = body.toUpperCase(Locale.ROOT);
			// The point is swapped for the locale's separator, so 3.14 prints as "3,14" where the
			// separator is a comma.
			return pad(prefix, body.replace('.', symbols.getDecimalSeparator()), true);
		}

		String formatString(String s) {
			// Precision truncates: "%.3s" with "abcdef" gives "abc".
			if (precision >= 0 && precision < s.length())
				s = s.substring(0, precision);
			return pad("", s, false);
		}

		String formatObject(Object o) {
			return formatString(String.valueOf(o));
		}

		private String sign(boolean negative) {
			return negative ? "-" : plus ? "+" : space ? " " : "";
		}

		/** Pads prefix and body to the field width: left, right, or with zeros after the prefix. */
		private String pad(String prefix, String body, boolean zerosAllowed) {
			// A width of -1 makes fill negative, so the text is returned unpadded. With "%06d" and
			// -42, fill is 3 and the zeros go after the sign, giving "-00042"; with "%6d" the
			// spaces go before it, giving "   -42". Left alignment always pads with spaces on the
			// right.
			int fill = width - prefix.length() - body.length();
			if (fill <= 0)
				return prefix + body;
			String padding = (zeroPad && zerosAllowed && !leftAlign ? "0" : " ").repeat(fill);
			if (leftAlign)
				return prefix + body + padding;
			return padding.charAt(0) == '0' ? prefix + padding + body : padding + prefix + body;
		}
	}
}
