/*
 * Parses a WebDAV If header into one Condition per parenthesised list, each optionally tagged with
 * the resource URL that precedes it. parse walks the header with ifPattern and hands each list
 * body to parseIfHeaderList. That method walks the body with listPattern and sorts every state
 * token and entity tag into the plain or negated lists of a new Condition. Both loops require
 * matches to follow one another without gaps and to cover the whole input, so any unmatched text
 * raises IfParseException.
 */
package com.daldator.jcms.webdav;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class IfHeaderParser {

	private static final Logger logger = Logger.getLogger(IfHeaderParser.class);

	/**
	 * Group numbers matter: in IF, group 1 is the tagged URL and group 2 is the list body, which
	 * may contain neither ')' nor '*'. In LIST, group 1 is Not, group 2 a state token, group 3 the
	 * W/ marker and group 4 the entity tag value.
	 */
	static final String CODED_URL = "(?:<([^>]+)>)",
						ENTITY_TAG = "(?:\\[(W/)?\"([^\"]+)\"\\])",
						IF = CODED_URL + "?\\s*\\(([^\\)*]+)\\)\\s*",
						LIST = "(?:(Not)\\s*)?(?:(?:" + CODED_URL + "|" + ENTITY_TAG + ")\\s*)";
	static final Pattern ifPattern = Pattern.compile(IF),
							listPattern = Pattern.compile(LIST);

	public static class IfParseException extends Exception {

		public IfParseException(String message) {
			super(message);
		}
	}

	public static class Condition {

		private final String resource;
		/**
		 * The getters hand out these live lists, and parseIfHeaderList fills them directly.
		 */
		private final List<StateToken> tokenList, notTokenList;
		private final List<EntityTag> tagList, notTagList;

		public Condition(String resource) {
			this.resource = resource;
			this.tokenList = new LinkedList<StateToken>();
			this.notTokenList = new LinkedList<StateToken>();
			this.tagList = new LinkedList<EntityTag>();
			this.notTagList = new LinkedList<EntityTag>();
		}

		public String getResource() {
			return resource;
		}

		public List<EntityTag> getTagList() {
			return tagList;
		}

		public List<StateToken> getTokenList() {
			return tokenList;
		}

		public List<StateToken> getNotTokenList() {
			return notTokenList;
		}

		public List<EntityTag> getNotTagList() {
			return notTagList;
		}

	}

	public static class StateToken {
		private final String value;

		public StateToken(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

	}

	public static class EntityTag {
		private final boolean isWeak;
		private final String value;

		public EntityTag(boolean isWeak, String value) {
			this.isWeak = isWeak;
			this.value = value;
		}

		public boolean isWeak() {
			return isWeak;
		}

		public String getValue() {
			return value;
		}

	}



	/**
	 * @param ifHeaderValue value of the If: header
	 * @return the parsed conditions
	 */
	public static List<Condition> parse(String ifHeaderValue) throws IfParseException {
		// Example: </a> (Not <t1> [W/"e1"]) yields one Condition with resource /a, t1 in
		// notTokenList and a weak e1 in tagList, because Not applies only to the item right after
		// it.
		Matcher ifMatcher = ifPattern.matcher(ifHeaderValue);
		List<Condition> ifConditions = new LinkedList<Condition>();
		int currentIfMatchStart = 0,
				ifConditionIndex = 0;

		// find(start) may skip ahead, so comparing the match start with the previous end is what
		// rejects stray text between lists.
		while (ifMatcher.find(currentIfMatchStart)) {
			if (currentIfMatchStart != ifMatcher.start()) {
				throw new IfParseException(
						"Syntax error : current match '" + ifMatcher.group()
								+ "' does not start at expected index (which should be start:" + "0 or previous match index:" + currentIfMatchStart
								+ ").");
			}

			// resource is null when the list has no tagged URL in front of it.
			String resource = ifMatcher.group(1),
					list = ifMatcher.group(2);

			if (logger.isDebugEnabled()) {
				logger.debug(ifConditionIndex + " resource: " + resource);
				logger.debug(ifConditionIndex + " list: " + list);
			}
			ifConditions.add(parseIfHeaderList(ifConditionIndex, resource, list));

			currentIfMatchStart = ifMatcher.end();
			ifConditionIndex++;
		}

		// An empty header never matches and returns an empty list; any other input must be
		// consumed exactly.
		if (currentIfMatchStart != ifHeaderValue.length()) {
			throw new IfParseException("Syntax error : Could not match whole string.");
		}

		return ifConditions;
	}

	private static Condition parseIfHeaderList(int ifConditionIndex, String resource, String list) throws IfParseException {

		// A whitespace-only list such as "( )" fails here with its own message.
		if ((list == null) || (list.trim().length() == 0)) {
			throw new IfParseException("List syntax error : empty");
		}
		Matcher listMatcher = listPattern.matcher(list);
		int currentListMatchStart = 0,
				ifTokenIndex = 0;

		Condition condition = new Condition(resource);

		// This is the same contiguity rule as in parse, so a leading space inside the parentheses
		// makes the first match start past 0 and fails.
		while (listMatcher.find(currentListMatchStart)) {
			if (currentListMatchStart != listMatcher.start()) {
				throw new IfParseException(
						"List Syntax error : current match '" + listMatcher.group()
								+ "' does not start at expected index (which should be start:" + "0 or previous match index:" + currentListMatchStart
								+ ").");
			}

			String not = listMatcher.group(1),
					stateToken = listMatcher.group(2),
					weak = listMatcher.group(3),
					etag = listMatcher.group(4);

			if (logger.isDebugEnabled()) {
				logger.debug(ifConditionIndex + " " + ifTokenIndex + " not: " + not);
				logger.debug(ifConditionIndex + " " + ifTokenIndex + " stateToken: " + stateToken);
				logger.debug(ifConditionIndex + " " + ifTokenIndex + " weak: " + weak);
				logger.debug(ifConditionIndex + " " + ifTokenIndex + " etag: " + etag);
			}

			if (stateToken != null) {
				StateToken token = new StateToken(stateToken);
				if (not == null) {
					condition.tokenList.add(token);
				} else {
					condition.notTokenList.add(token);
				}
			} else if (etag != null) {
				// The weak flag comes only from whether the W/ prefix was present.
				EntityTag tag = new EntityTag((weak != null), etag);
				if (not == null) {
					condition.tagList.add(tag);
				} else {
					condition.notTagList.add(tag);
				}
			} else {
				throw new IfParseException("List Syntax error : no tag or state token!");
			}

			currentListMatchStart = listMatcher.end();
			ifTokenIndex++;
		}

		if (currentListMatchStart != list.length()) {
			throw new IfParseException("List Syntax error : Could not match whole string.");
		}
		return condition;

	}

}
