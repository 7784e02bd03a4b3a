package monitor.architecture.nios2.config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import monitor.misc.NodeLinkedList;
import monitor.misc.Tree;

/**
 * A parsed system description (PTF) file. The file is a tree of sections
 * <pre>
 * TYPE [name]
 * {
 *    key = "value";
 *    TYPE [name] { ... }
 * }
 * </pre>
 * where a name may contain any character but white space, braces, '=', ';' and '"' (for example
 * {@code MASTERED_BY cpu/data_master}). A value is a double-quoted string (which may span lines;
 * a backslash escapes a '"' or a backslash) or, leniently, bare text up to the ';'. '#' starts
 * a comment that runs to the end of the line.
 * <p>
 * Sections are addressed by paths of backslash-separated segments, each {@code TYPE} (every
 * section of that type) or {@code TYPE name} (type and name separated by one space), starting at
 * the file's top level, e.g. {@code SYSTEM\MODULE cpu\WIZARD_SCRIPT_ARGUMENTS}. In a property path
 * the last segment is the property's key. Property values are returned without their quotes.
 */
public class PTFFile {

	/**
	 * A section of the file: its type, name and properties, and the tree node that holds it (for
	 * the child sections).
	 */
	public static class NodeInfo {
		private final String type;
		private final String name;
		private final Map<String, String> properties = new LinkedHashMap<String, String>();
		private Tree.Node<NodeInfo> node;

		NodeInfo(String type, String name) {
			this.type = type;
			this.name = name;
		}

		/** The section's name (the word after its type), or null when it has none. */
		public String getName() {
			return name;
		}

		/** The value of a property of this section itself, or null when it has none. */
		public String getPropertyValue(String key) {
			return properties.get(key);
		}

		/**
		 * The value of a property addressed by a path relative to this section, e.g.
		 * {@code WIZARD_SCRIPT_ARGUMENTS\exc_slave}. When the sections part of the path matches
		 * several sections, the first one holding the key answers.
		 * @throws IllegalArgumentException when no section on the path holds the property
		 */
		public String getPropertyAt(String relPath) {
			int sep = relPath.lastIndexOf('\\');
			String key = relPath.substring(sep + 1);
			List<Tree.Node<NodeInfo>> nodes = (sep < 0) ? Collections.singletonList(node)
					: findNodes(node, relPath.substring(0, sep));
			for (Tree.Node<NodeInfo> n : nodes) {
				String value = n.value.getPropertyValue(key);
				if (value != null)
					return value;
			}
			throw new IllegalArgumentException("No property at " + relPath);
		}

		/** The direct child sections of the given type, in file order; empty when none. */
		public List<Tree.Node<NodeInfo>> getChildNodesOfType(String type) {
			List<Tree.Node<NodeInfo>> result = new ArrayList<Tree.Node<NodeInfo>>();
			for (NodeLinkedList.Node<Tree.Node<NodeInfo>> child = node.getChildList().getHead();
					child != null; child = child.getNext()) {
				if (type.equals(child.value.value.type))
					result.add(child.value);
			}
			return result;
		}

		@Override
		public String toString() {
			return (name == null) ? String.valueOf(type) : type + " " + name;
		}
	}

	/** The text of a PTF file does not follow the format. */
	public static class ParseException extends Exception {
		private static final long serialVersionUID = 1L;

		public ParseException(String message) {
			super(message);
		}
	}

	private final String fileName;
	private final Tree<NodeInfo> tree;

	/**
	 * Reads and parses a PTF file.
	 * @throws IOException when the file cannot be read
	 * @throws ParseException when its text is not in the PTF format; the message gives the line
	 */
	public PTFFile(String fileName) throws IOException, ParseException {
		this.fileName = fileName;
		StringBuilder text = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "ISO-8859-1"));
		try {
			char[] buf = new char[4096];
			for (int n; (n = in.read(buf)) > 0; )
				text.append(buf, 0, n);
		} finally {
			in.close();
		}
		NodeInfo rootInfo = new NodeInfo(null, null);
		tree = new Tree<NodeInfo>(rootInfo);
		rootInfo.node = tree.getRootNode();
		new Parser(text.toString()).parseFile(tree.getRootNode());
	}

	/** The path the file was loaded from. */
	public String getFileName() {
		return fileName;
	}

	/** The first top-level SYSTEM section, or null when the file has none. */
	public Tree.Node<NodeInfo> getSystemNode() {
		List<Tree.Node<NodeInfo>> systems = tree.getRootNode().value.getChildNodesOfType("SYSTEM");
		return systems.isEmpty() ? null : systems.get(0);
	}

	/**
	 * All sections matching a path from the file's top level, e.g. {@code SYSTEM\MODULE} for every
	 * module of the system, in file order; empty when none matches.
	 */
	public List<Tree.Node<NodeInfo>> getNodeAt(String path) {
		return findNodes(tree.getRootNode(), path);
	}

	/**
	 * The value of the property addressed by a path from the file's top level, e.g.
	 * {@code SYSTEM\MODULE jtag_uart\SLAVE avalon_jtag_slave\SYSTEM_BUILDER_INFO\Base_Address}.
	 * @throws IllegalArgumentException when the path does not lead to a property
	 */
	public String getPropertyAt(String path) {
		return tree.getRootNode().value.getPropertyAt(path);
	}

	/** The sections matching a path of one or more segments below start. */
	private static List<Tree.Node<NodeInfo>> findNodes(Tree.Node<NodeInfo> start, String path) {
		List<Tree.Node<NodeInfo>> current = Collections.singletonList(start);
		for (String segment : path.split("\\\\", -1)) {
			int space = segment.indexOf(' ');
			String type = (space < 0) ? segment : segment.substring(0, space);
			String name = (space < 0) ? null : segment.substring(space + 1);
			List<Tree.Node<NodeInfo>> next = new ArrayList<Tree.Node<NodeInfo>>();
			for (Tree.Node<NodeInfo> n : current) {
				for (Tree.Node<NodeInfo> child : n.value.getChildNodesOfType(type)) {
					if (name == null || name.equals(child.value.name))
						next.add(child);
				}
			}
			current = next;
		}
		return current;
	}

	/** Recursive-descent parser over the file's text. */
	private class Parser {
		private final String text;
		private int pos;
		private int line = 1;

		Parser(String text) {
			this.text = text;
		}

		void parseFile(Tree.Node<NodeInfo> root) throws ParseException {
			parseBody(root, -1);
		}

		/**
		 * Parses assignments and sections up to the closing brace of the section whose header is
		 * on headerLine, or up to the end of the file for the top level (headerLine -1).
		 */
		private void parseBody(Tree.Node<NodeInfo> parent, int headerLine) throws ParseException {
			for (;;) {
				skipBlanks();
				if (pos >= text.length()) {
					if (headerLine >= 0) {
						line = headerLine;
						throw error("the section " + parent.value
								+ " is not closed (no '}' before the end of the file)");
					}
					return;
				}
				char c = text.charAt(pos);
				if (c == '}') {
					if (headerLine < 0)
						throw error("'}' without a section to close");
					pos++;
					return;
				}
				int wordLine = line;
				String word = readWord("a property or a section type");
				skipBlanks();
				if (pos < text.length() && text.charAt(pos) == '=') {
					pos++;
					String value = readValue(word);
					parent.value.properties.put(word, value);
					continue;
				}
				String name = null;
				if (pos < text.length() && text.charAt(pos) != '{')
					name = readWord("a section name or '{' after " + word);
				skipBlanks();
				if (pos >= text.length() || text.charAt(pos) != '{')
					throw error("expected '{' to open the section " + word
							+ (name == null ? "" : " " + name) + found());
				pos++;
				NodeInfo info = new NodeInfo(word, name);
				Tree.Node<NodeInfo> node = parent.addChild(info);
				info.node = node;
				parseBody(node, wordLine);
			}
		}

		/** The value after '=' up to and including its ';'. */
		private String readValue(String key) throws ParseException {
			skipBlanks();
			String value;
			if (pos < text.length() && text.charAt(pos) == '"') {
				int startLine = line;
				pos++;
				StringBuilder sb = new StringBuilder();
				for (;;) {
					if (pos >= text.length()) {
						line = startLine;
						throw error("unterminated string value of " + key);
					}
					char c = text.charAt(pos++);
					if (c == '"')
						break;
					// A backslash escapes a quote or a backslash; before anything else it is
					// itself (Windows paths).
					if (c == '\\' && pos < text.length()
							&& (text.charAt(pos) == '"' || text.charAt(pos) == '\\'))
						c = text.charAt(pos++);
					if (c == '\n')
						line++;
					sb.append(c);
				}
				value = sb.toString();
			} else {
				int start = pos;
				while (pos < text.length() && text.charAt(pos) != ';' && text.charAt(pos) != '\n'
						&& "{}=\"".indexOf(text.charAt(pos)) < 0)
					pos++;
				value = text.substring(start, pos).trim();
			}
			int valueEndLine = line;
			skipBlanks();
			if (pos >= text.length() || text.charAt(pos) != ';') {
				// Reported on the line where the value ended, where the ';' is missing.
				String found = found();
				line = valueEndLine;
				throw error("expected ';' after the value of " + key + found);
			}
			pos++;
			return value;
		}

		/** A word: anything up to white space, a brace, '=', ';', '"' or a comment. */
		private String readWord(String what) throws ParseException {
			int start = pos;
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
					&& "{}=;\"#".indexOf(text.charAt(pos)) < 0)
				pos++;
			if (pos == start)
				throw error("expected " + what + found());
			return text.substring(start, pos);
		}

		/** Skips white space and comments, counting lines. */
		private void skipBlanks() {
			while (pos < text.length()) {
				char c = text.charAt(pos);
				if (c == '\n') {
					line++;
					pos++;
				} else if (Character.isWhitespace(c)) {
					pos++;
				} else if (c == '#') {
					while (pos < text.length() && text.charAt(pos) != '\n')
						pos++;
				} else {
					return;
				}
			}
		}

		private String found() {
			if (pos >= text.length())
				return ", found the end of the file";
			return ", found '" + text.charAt(pos) + "'";
		}

		private ParseException error(String message) {
			return new ParseException(fileName + ", line " + line + ": " + message);
		}
	}
}
