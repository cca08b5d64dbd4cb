/*
 * Stand-in for RunQian Report 4's Expression: a small evaluator, not the engine's language.
 * It knows numbers, "strings", @name references (looked up with Context.getParamValue),
 * + - * / (+ joins when a side is a string; - * / read a string as a number), parentheses,
 * and calls name(arg, ...) of the functions registered in customFunctions.properties.
 * Anything else throws.
 */
package com.runqian.report4.model.expression;

import com.runqian.report4.usermodel.Context;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Expression {

	private static final Properties FUNCTIONS = new Properties();

	static {
		try (InputStream in = Expression.class.getClassLoader().getResourceAsStream("customFunctions.properties")) {
			if (in != null) {
				FUNCTIONS.load(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final String text;

	private Context ctx;

	private boolean isInput;

	private int pos;

	public Expression(Context ctx, String text) {
		this.ctx = ctx;
		this.text = text == null ? "" : text.trim();
	}

	public String toString() {
		return text;
	}

	public synchronized Object calculate(Context ctx, boolean isInput) {
		this.ctx = ctx;
		this.isInput = isInput;
		pos = 0;
		Object value = sum();
		if (peek() != 0) {
			throw error();
		}
		return value;
	}

	private Object sum() {
		Object value = product();
		for (char op = peek(); op == '+' || op == '-'; op = peek()) {
			pos++;
			value = apply(op, value, product());
		}
		return value;
	}

	private Object product() {
		Object value = unary();
		for (char op = peek(); op == '*' || op == '/'; op = peek()) {
			pos++;
			value = apply(op, value, unary());
		}
		return value;
	}

	private Object unary() {
		if (peek() == '-') {
			pos++;
			Object value = unary();
			return value == null ? null : number(value).negate();
		}
		return primary();
	}

	private Object primary() {
		char c = peek();
		int start = pos;
		if (c == '(') {
			pos++;
			Object value = sum();
			expect(')');
			return value;
		}
		if (c == '"') {
			int end = text.indexOf('"', pos + 1);
			if (end < 0) {
				throw error();
			}
			pos = end + 1;
			return text.substring(start + 1, end);
		}
		if (Character.isDigit(c)) {
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			return new BigDecimal(text.substring(start, pos));
		}
		if (c == '@') {
			pos++;
			return ctx.getParamValue(name('#'));
		}
		if (Character.isLetter(c) || c == '_') {
			return call(name('_'));
		}
		throw error();
	}

	private Object call(String name) {
		String className = FUNCTIONS.getProperty(name);
		if (className == null) {
			throw new IllegalArgumentException("unknown function " + name + " in: " + text);
		}
		expect('(');
		List<Expression> args = new ArrayList<Expression>();
		int depth = 0, start = pos;
		boolean quoted = false;
		for (; pos < text.length(); pos++) {
			char c = text.charAt(pos);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && (c == ',' || c == ')') && depth == 0) {
				String arg = text.substring(start, pos).trim();
				if (c == ',' || !"".equals(arg) || !args.isEmpty()) {
					args.add(new Expression(ctx, arg));
				}
				start = pos + 1;
				if (c == ')') {
					break;
				}
			} else if (!quoted && c == ')') {
				depth--;
			}
		}
		expect(')');
		try {
			Function f = (Function) Class.forName(className, true, Expression.class.getClassLoader())
					.getDeclaredConstructor().newInstance();
			f.paramList = args;
			return f.calculate(ctx, isInput);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("function " + name + ": " + e, e);
		}
	}

	private String name(char extra) {
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
				|| text.charAt(pos) == extra)) {
			pos++;
		}
		if (pos == start) {
			throw error();
		}
		return text.substring(start, pos);
	}

	private static Object apply(char op, Object a, Object b) {
		if (op == '+' && (a instanceof String || b instanceof String)) {
			return Variant2.toString(a) + Variant2.toString(b);
		}
		if (a == null || b == null) {
			return null;
		}
		BigDecimal x = number(a), y = number(b);
		switch (op) {
		case '+':
			return x.add(y);
		case '-':
			return x.subtract(y);
		case '*':
			return x.multiply(y);
		default:
			return x.divide(y, MathContext.DECIMAL64);
		}
	}

	private static BigDecimal number(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number || value instanceof String) {
			return new BigDecimal(value.toString().trim());
		}
		throw new IllegalArgumentException("not a number: " + value);
	}

	private char peek() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private void expect(char c) {
		if (peek() != c) {
			throw error();
		}
		pos++;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("cannot calculate at " + pos + ": " + text);
	}
}
