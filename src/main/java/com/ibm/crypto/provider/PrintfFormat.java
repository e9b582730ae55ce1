package com.ibm.crypto.provider;

import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

class PrintfFormat {

	private Vector specs;

	private int pos;

	private DecimalFormatSymbols symbols;

	public PrintfFormat(String format) throws IllegalArgumentException {
		this(Locale.getDefault(), format);
	}

	public PrintfFormat(Locale loc, String format)
			throws IllegalArgumentException {
		this.specs = new Vector();
		this.pos = 0;
		this.symbols = null;
		this.symbols = new DecimalFormatSymbols(loc);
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

	public String sprintf(Object arguments[]) {
		Enumeration arglist = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		int argsUsed = 0;
		StringBuffer buf = new StringBuffer();
		while (arglist.hasMoreElements()) {
			fmt = (FormatSpecifier) arglist.nextElement();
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
			if (fmt.isPositionalSpecification()) {
				argsUsed = fmt.getArgumentPosition() - 1;
				if (fmt.isPositionalFieldWidth())
					fmt.setFieldWidthWithArg(((Integer) arguments[fmt.getFieldWidthArgumentPosition() - 1]).intValue());
				if (fmt.isPositionalPrecision())
					fmt.setPrecisionWithArg(((Integer) arguments[fmt.getPrecisionArgumentPosition() - 1]).intValue());
			} else {
				try {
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

	public String sprintf() {
		Enumeration arglist = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (arglist.hasMoreElements()) {
			fmt = (FormatSpecifier) arglist.nextElement();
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

	public String sprintf(int i) throws IllegalArgumentException {
		Enumeration arglist = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (arglist.hasMoreElements()) {
			fmt = (FormatSpecifier) arglist.nextElement();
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

	public String sprintf(long l) throws IllegalArgumentException {
		Enumeration arglist = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (arglist.hasMoreElements()) {
			fmt = (FormatSpecifier) arglist.nextElement();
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

	public String sprintf(double d) throws IllegalArgumentException {
		Enumeration arglist = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (arglist.hasMoreElements()) {
			fmt = (FormatSpecifier) arglist.nextElement();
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

	public String sprintf(String s) throws IllegalArgumentException {
		Enumeration arglist = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (arglist.hasMoreElements()) {
			fmt = (FormatSpecifier) arglist.nextElement();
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

	public String sprintf(Object o) throws IllegalArgumentException {
		Enumeration arglist = this.specs.elements();
		FormatSpecifier fmt = null;
		char c = '\0';
		StringBuffer buf = new StringBuffer();
		while (arglist.hasMoreElements()) {
			fmt = (FormatSpecifier) arglist.nextElement();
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

	static DecimalFormatSymbols symbolsOf(PrintfFormat pf) {
		return pf.symbols;
	}
}
