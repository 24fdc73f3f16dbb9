/*
 * Stand-in for the vendor runtime's JBO query language parser: translates JBO QL into SQL for
 * the embedded database. Forms:
 * - a bare where clause ("dono=:dono and isinuse='1' order by sortno") means
 *   select * from O where <text> (text starting with order/group/where is appended as it is);
 * - select <items> from O[, jbo.pkg.CLASS alias ...] [where/group by/order by/having ...];
 * - update O set ... where ...; delete from O where ....
 * O (any case) is the managed class; jbo.pkg.CLASS names become their tables (last segment).
 * "expr as v.name" gives the attribute name; "*" and "alias.*" expand to the class columns; a
 * repeated item name is dropped. With several tables, an unqualified column of the managed class
 * is qualified with its alias. ":name" parameters become JDBC "?" parameters (never spliced);
 * literals in single quotes are kept as they are. A word followed by "(" is passed through as a
 * function when it is a known SQL function or registered with registerFunction; otherwise it is
 * treated as an attribute name like any other word.
 */
package com.velvora.are.jbo.ql;

import static com.velvora.are.jbo.impl.BizObjectTableMapper.quote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;

public final class Parser {

	public static final int SELECT = 0;
	public static final int UPDATE = 1;
	public static final int DELETE = 2;

	private static final Set<String> FUNCTIONS = ConcurrentHashMap.newKeySet();
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(("select from where and or not null is in "
			+ "like between as on join left right inner outer cross full natural group order by asc desc having distinct "
			+ "case when then else end exists union all any some true false escape limit offset fetch for set update "
			+ "delete insert into values with nulls first last rows row only next minus intersect except").split(" ")));
	private static final Set<String> CLAUSES = new HashSet<String>(Arrays.asList(
			"where", "group", "order", "having", "union", "limit", "offset", "fetch", "for", "minus", "intersect", "except"));
	private static final Set<String> AGGREGATES = new HashSet<String>(Arrays.asList("count", "sum", "min", "max", "avg"));

	static {
		FUNCTIONS.addAll(Arrays.asList(("count sum min max avg coalesce nullif upper lower trim ltrim rtrim length "
				+ "substring replace cast round abs floor ceil ceiling mod power sqrt sign current_date current_time "
				+ "current_timestamp extract year month day hour minute second").split(" ")));
	}

	private static final int WS = 0;
	private static final int WORD = 1;
	private static final int STRING = 2;
	private static final int NUMBER = 3;
	private static final int PARAM = 4;
	private static final int SYMBOL = 5;

	private Parser() {
	}

	/** Names an SQL function that the translation passes through as a function (case ignored). */
	public static void registerFunction(String name) {
		if (name != null)
			FUNCTIONS.add(name.toLowerCase(Locale.ROOT));
	}

	private static boolean isFunction(String name) {
		return FUNCTIONS.contains(name.toLowerCase(Locale.ROOT));
	}

	/** A translated statement: SQL text, parameter names in order, and the select items. */
	public static final class Statement {
		private final int type;
		private final String sql;
		private final List<String> parameters;
		private final List<Item> items;
		private final boolean lockable;

		Statement(int type, String sql, List<String> parameters, List<Item> items, boolean lockable) {
			this.type = type;
			this.sql = sql;
			this.parameters = parameters;
			this.items = items;
			this.lockable = lockable;
		}

		/** SELECT, UPDATE or DELETE. */
		public int getType() {
			return type;
		}

		public String getSql() {
			return sql;
		}

		/** The parameter name of each "?" in the SQL, in order. */
		public List<String> getParameters() {
			return parameters;
		}

		/** One item per result column (select only). */
		public List<Item> getItems() {
			return items;
		}

		/** Whether "for update" may be added: one table, no grouping, no aggregate, no distinct. */
		public boolean isLockable() {
			return lockable;
		}
	}

	/** A result column: its attribute name and, for a plain column, the class and column it reads. */
	public static final class Item {
		private final String name;
		private final BizObjectClass source;
		private final int column;
		private final boolean saved;

		Item(String name, BizObjectClass source, int column, boolean saved) {
			this.name = name;
			this.source = source;
			this.column = column;
			this.saved = saved;
		}

		/** The attribute name, null for an expression without alias (the column label is used). */
		public String getName() {
			return name;
		}

		/** The class of a plain column, else null. */
		public BizObjectClass getSource() {
			return source;
		}

		/** The column position in getSource(), -1 for an expression. */
		public int getColumn() {
			return column;
		}

		/** Whether the item is a column of the managed class that saving writes back. */
		public boolean isSaved() {
			return saved;
		}
	}

	private static final class Token {
		final int kind;
		final String text;

		Token(int kind, String text) {
			this.kind = kind;
			this.text = text;
		}

		boolean is(String word) {
			return kind == WORD && text.equalsIgnoreCase(word);
		}
	}

	private static final class Context {
		final BizObjectClass managed;
		boolean managedPresent;
		String managedAlias;
		int tables;
		final Map<String, BizObjectClass> aliases = new HashMap<String, BizObjectClass>();
		final List<String> parameters = new ArrayList<String>();

		Context(BizObjectClass managed) {
			this.managed = managed;
		}
	}

	/** Translates a JBO QL text for the managed class. */
	public static Statement parse(String ql, BizObjectClass managed) throws JBOException {
		if (ql == null)
			ql = "";
		List<Token> t = tokenize(ql);
		int f = nextSig(t, -1);
		Token first = f < 0 ? null : t.get(f);
		if (first != null && first.is("select"))
			return parseSelect(t, f, managed);
		if (first != null && first.is("update"))
			return parseUpdate(t, f, managed);
		if (first != null && first.is("delete"))
			return parseDelete(t, f, managed);
		String q = "select * from O";
		if (first != null)
			q += (first.is("order") || first.is("group") || first.is("where") ? " " : " where ") + ql;
		return parse(q, managed);
	}

	private static Statement parseSelect(List<Token> t, int start, BizObjectClass managed) throws JBOException {
		Context c = new Context(managed);
		int from = findTop(t, start + 1, t.size(), Arrays.asList("from"));
		if (from < 0)
			throw new JBOException("No from in JBO query: " + join(t));
		int end = findTop(t, from + 1, t.size(), CLAUSES);
		if (end < 0)
			end = t.size();
		String fromSql = parseFrom(t, from + 1, end, c);

		StringBuilder sql = new StringBuilder("SELECT ");
		int s = nextSig(t, start);
		boolean distinct = false;
		if (s >= 0 && s < from && (t.get(s).is("distinct") || t.get(s).is("all"))) {
			distinct = t.get(s).is("distinct");
			sql.append(t.get(s).text).append(' ');
			start = s;
		}
		List<Item> items = new ArrayList<Item>();
		Set<String> names = new HashSet<String>();
		boolean aggregate = false;
		int a = start + 1;
		for (int i = start + 1, depth = 0; i <= from; i++) {
			Token k = t.get(i);
			if (i == from || depth == 0 && k.text.equals(",")) {
				aggregate |= selectItem(t, a, i, c, items, names, sql);
				a = i + 1;
			} else if (k.text.equals("(")) {
				depth++;
			} else if (k.text.equals(")")) {
				depth--;
			}
		}
		if (items.isEmpty())
			throw new JBOException("No select items in JBO query: " + join(t));
		sql.append(" FROM ").append(fromSql);
		String rest = translate(t, end, t.size(), c, true);
		if (rest.trim().length() > 0)
			sql.append(' ').append(rest.trim());
		boolean grouped = findTop(t, end, t.size(), Arrays.asList("group")) >= 0;
		return new Statement(SELECT, sql.toString(), c.parameters, items,
				c.tables == 1 && !distinct && !grouped && !aggregate);
	}

	private static String parseFrom(List<Token> t, int from, int to, Context c) throws JBOException {
		StringBuilder b = new StringBuilder();
		boolean expectTable = true;
		int depth = 0;
		for (int i = from; i < to; i++) {
			Token k = t.get(i);
			if (depth == 0 && expectTable && k.kind == WORD) {
				BizObjectClass cls = classOf(k, c);
				String table = k.text;
				boolean isO = k.is("O");
				if (cls != null)
					table = quote(cls.getTable());
				String alias = null;
				int j = nextSig(t, i);
				if (j >= 0 && j < to && t.get(j).is("as"))
					j = nextSig(t, j);
				if (j >= 0 && j < to && t.get(j).kind == WORD && !KEYWORDS.contains(t.get(j).text.toLowerCase(Locale.ROOT))) {
					alias = t.get(j).text;
					i = j;
				} else if (isO) {
					alias = k.text;
				}
				b.append(table);
				if (alias != null) {
					b.append(' ').append(alias);
					if (cls != null)
						c.aliases.put(alias.toUpperCase(Locale.ROOT), cls);
				}
				if (cls != null && !c.managedPresent && cls.getAbsoluteName().equalsIgnoreCase(c.managed.getAbsoluteName())
						|| isO) {
					c.managedPresent = true;
					c.managedAlias = alias;
				}
				c.tables++;
				expectTable = false;
				continue;
			}
			if (k.text.equals("("))
				depth++;
			else if (k.text.equals(")"))
				depth--;
			if (depth == 0 && (k.text.equals(",") || k.is("join")))
				expectTable = true;
			b.append(translate(t, i, i + 1, c, false));
		}
		return b.toString().trim();
	}

	/** Adds one select item (or the expansion of * or alias.*); returns whether it is an aggregate. */
	private static boolean selectItem(List<Token> t, int from, int to, Context c, List<Item> items, Set<String> names,
			StringBuilder sql) throws JBOException {
		List<Integer> sig = new ArrayList<Integer>();
		for (int i = from; i < to; i++)
			if (t.get(i).kind != WS)
				sig.add(i);
		if (sig.isEmpty())
			throw new JBOException("Empty select item in JBO query: " + join(t));
		Token first = t.get(sig.get(0));
		if (sig.size() == 1 && (first.text.equals("*") || first.kind == WORD && first.text.endsWith(".*"))) {
			String alias = first.text.equals("*") ? c.managedAlias : first.text.substring(0, first.text.length() - 2);
			BizObjectClass cls = first.text.equals("*") ? c.managed : c.aliases.get(alias.toUpperCase(Locale.ROOT));
			if (cls == null)
				throw new JBOException("Unknown alias in " + first.text);
			boolean saved = cls == c.managed && (first.text.equals("*") || alias.equalsIgnoreCase(c.managedAlias));
			for (int i = 0; i < cls.getAttributeNumber(); i++) {
				String name = cls.newAttribute(i).getName();
				if (names.add(name.toUpperCase(Locale.ROOT))) {
					appendItem(sql, items, (alias == null ? "" : alias + ".") + quote(name), name);
					items.add(new Item(name, cls, i, saved));
				}
			}
			return false;
		}
		String name = null;
		int exprEnd = to;
		int n = sig.size();
		if (n >= 3 && t.get(sig.get(n - 2)).is("as") && t.get(sig.get(n - 1)).kind == WORD) {
			name = t.get(sig.get(n - 1)).text;
			if (name.regionMatches(true, 0, "v.", 0, 2))
				name = name.substring(2);
			exprEnd = sig.get(n - 2);
			n -= 2;
		}
		boolean aggregate = first.kind == WORD && AGGREGATES.contains(first.text.toLowerCase(Locale.ROOT));
		BizObjectClass source = null;
		int column = -1;
		boolean saved = false;
		if (n == 1 && first.kind == WORD && !first.text.startsWith("\"") && !isClassName(first.text)) {
			int dot = first.text.indexOf('.');
			String col = first.text.substring(dot + 1);
			if (dot > 0) {
				String q = first.text.substring(0, dot);
				source = c.aliases.get(q.toUpperCase(Locale.ROOT));
				saved = source == c.managed && q.equalsIgnoreCase(c.managedAlias);
			} else if (c.managedPresent && c.managed.indexOfAttribute(col) >= 0) {
				source = c.managed;
				saved = true;
			} else {
				for (BizObjectClass cls : c.aliases.values())
					if (cls.indexOfAttribute(col) >= 0)
						source = cls;
			}
			column = source == null ? -1 : source.indexOfAttribute(col);
			if (column < 0)
				source = null;
			saved &= column >= 0 && name == null;
			if (name == null)
				name = col;
		}
		if (name != null && !names.add(name.toUpperCase(Locale.ROOT)))
			return aggregate;
		appendItem(sql, items, translate(t, from, exprEnd, c, true).trim(), name);
		items.add(new Item(name, source, column, saved));
		return aggregate;
	}

	private static void appendItem(StringBuilder sql, List<Item> items, String expression, String name) {
		if (!items.isEmpty())
			sql.append(", ");
		sql.append(expression);
		if (name != null)
			sql.append(" AS ").append(quote(name));
	}

	private static Statement parseUpdate(List<Token> t, int start, BizObjectClass managed) throws JBOException {
		Context c = new Context(managed);
		int target = nextSig(t, start);
		int set = findTop(t, start + 1, t.size(), Arrays.asList("set"));
		if (target < 0 || set < 0 || set <= target)
			throw new JBOException("Bad JBO update: " + join(t));
		String head = target(t, target, set, c);
		String sql = "UPDATE " + head + " SET " + translate(t, set + 1, t.size(), c, false).trim();
		return new Statement(UPDATE, sql, c.parameters, new ArrayList<Item>(), false);
	}

	private static Statement parseDelete(List<Token> t, int start, BizObjectClass managed) throws JBOException {
		Context c = new Context(managed);
		int target = nextSig(t, start);
		if (target >= 0 && t.get(target).is("from"))
			target = nextSig(t, target);
		if (target < 0)
			throw new JBOException("Bad JBO delete: " + join(t));
		int end = findTop(t, target + 1, t.size(), Arrays.asList("where"));
		if (end < 0)
			end = t.size();
		String sql = "DELETE FROM " + target(t, target, end, c) + " " + translate(t, end, t.size(), c, false).trim();
		return new Statement(DELETE, sql.trim(), c.parameters, new ArrayList<Item>(), false);
	}

	/** The table (and alias) named by the target of an update or delete. */
	private static String target(List<Token> t, int target, int end, Context c) throws JBOException {
		Token k = t.get(target);
		BizObjectClass cls = classOf(k, c);
		if (cls == null)
			throw new JBOException("Unknown JBO class " + k.text);
		String alias = k.is("O") ? k.text : null;
		int j = nextSig(t, target);
		if (j >= 0 && j < end && t.get(j).is("as"))
			j = nextSig(t, j);
		if (j >= 0 && j < end && t.get(j).kind == WORD)
			alias = t.get(j).text;
		return quote(cls.getTable()) + (alias == null ? "" : " " + alias);
	}

	/** The class a table word names: O (any case) the managed class, a JBO class name its class; else null. */
	private static BizObjectClass classOf(Token k, Context c) throws JBOException {
		if (k.is("O"))
			return c.managed;
		return isClassName(k.text) ? JBOFactory.getBizObjectClass(k.text) : null;
	}

	/** Translates tokens: parameters, class names, v.name references, unqualified managed columns. */
	private static String translate(List<Token> t, int from, int to, Context c, boolean qualify) throws JBOException {
		StringBuilder b = new StringBuilder();
		for (int i = from; i < to; i++) {
			Token k = t.get(i);
			if (k.kind == PARAM) {
				b.append('?');
				c.parameters.add(k.text);
			} else if (k.kind == WORD) {
				b.append(word(t, i, c, qualify));
			} else {
				b.append(k.text);
			}
		}
		return b.toString();
	}

	private static String word(List<Token> t, int i, Context c, boolean qualify) throws JBOException {
		String w = t.get(i).text;
		if (w.startsWith("\""))
			return w;
		if (isClassName(w))
			return quote(JBOFactory.getBizObjectClass(w).getTable());
		int dot = w.indexOf('.');
		if (dot > 0) {
			if (dot == 1 && (w.charAt(0) == 'v' || w.charAt(0) == 'V') && !c.aliases.containsKey("V"))
				return quote(w.substring(2));
			return w;
		}
		if (qualify && c.tables > 1 && c.managedPresent && c.managedAlias != null && c.managed.indexOfAttribute(w) >= 0
				&& !KEYWORDS.contains(w.toLowerCase(Locale.ROOT))) {
			int p = prevSig(t, i);
			int n = nextSig(t, i);
			boolean function = n >= 0 && t.get(n).text.equals("(") && isFunction(w);
			boolean alias = p >= 0 && t.get(p).is("as");
			if (!function && !alias)
				return c.managedAlias + "." + w;
		}
		return w;
	}

	/** A JBO class name: a word with at least two dots, such as jbo.sys.CODE_LIBRARY. */
	private static boolean isClassName(String w) {
		int dot = w.indexOf('.');
		return !w.startsWith("\"") && !w.endsWith(".*") && dot > 0 && w.indexOf('.', dot + 1) > dot + 1;
	}

	private static int findTop(List<Token> t, int from, int to, java.util.Collection<String> words) {
		int depth = 0;
		for (int i = from; i < to; i++) {
			Token k = t.get(i);
			if (k.text.equals("("))
				depth++;
			else if (k.text.equals(")"))
				depth--;
			else if (depth == 0 && k.kind == WORD && words.contains(k.text.toLowerCase(Locale.ROOT)))
				return i;
		}
		return -1;
	}

	private static int nextSig(List<Token> t, int i) {
		for (int j = i + 1; j < t.size(); j++)
			if (t.get(j).kind != WS)
				return j;
		return -1;
	}

	private static int prevSig(List<Token> t, int i) {
		for (int j = i - 1; j >= 0; j--)
			if (t.get(j).kind != WS)
				return j;
		return -1;
	}

	private static String join(List<Token> t) {
		StringBuilder b = new StringBuilder();
		for (Token k : t)
			b.append(k.kind == PARAM ? ":" + k.text : k.text);
		return b.toString().trim();
	}

	private static List<Token> tokenize(String s) throws JBOException {
		List<Token> r = new ArrayList<Token>();
		int n = s.length();
		int i = 0;
		while (i < n) {
			char ch = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(ch)) {
				while (i < n && Character.isWhitespace(s.charAt(i)))
					i++;
				r.add(new Token(WS, " "));
			} else if (ch == '\'' || ch == '"') {
				i++;
				while (true) {
					if (i >= n)
						throw new JBOException("Unclosed quote in JBO query: " + s);
					if (s.charAt(i) == ch) {
						i++;
						if (i < n && s.charAt(i) == ch && ch == '\'')
							i++;
						else
							break;
					} else {
						i++;
					}
				}
				r.add(new Token(ch == '\'' ? STRING : WORD, s.substring(start, i)));
			} else if (ch == ':' && i + 1 < n && isParamChar(s.charAt(i + 1))) {
				i++;
				while (i < n && isParamChar(s.charAt(i)))
					i++;
				r.add(new Token(PARAM, s.substring(start + 1, i)));
			} else if (Character.isLetter(ch) || ch == '_' || ch == '$') {
				while (i < n && isWordPart(s.charAt(i)))
					i++;
				while (i + 1 < n && s.charAt(i) == '.' && (Character.isLetter(s.charAt(i + 1)) || s.charAt(i + 1) == '_'
						|| s.charAt(i + 1) == '*')) {
					i++;
					if (s.charAt(i) == '*') {
						i++;
						break;
					}
					while (i < n && isWordPart(s.charAt(i)))
						i++;
				}
				r.add(new Token(WORD, s.substring(start, i)));
			} else if (Character.isDigit(ch) || ch == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.'))
					i++;
				r.add(new Token(NUMBER, s.substring(start, i)));
			} else {
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!=") || two.equals("||"))
					i += 2;
				else
					i++;
				r.add(new Token(SYMBOL, s.substring(start, i)));
			}
		}
		return r;
	}

	private static boolean isWordPart(char ch) {
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#';
	}

	private static boolean isParamChar(char ch) {
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '%';
	}
}
