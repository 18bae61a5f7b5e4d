/*
 * Loads error and warning message tables from an XML definition into maps keyed by numeric id, and
 * keeps only ids that fall inside configured inclusive ranges. Each load overload hands its source
 * to a parse overload. For a File, InputSource, InputStream or URI, parse runs a fresh SAX parser
 * with a DefaultHandler2 subclass; for an Android XmlResourceParser, it pulls events itself into a
 * map-based handler. Both handlers write ranges and messages back into this object through its
 * setters and its maps. Ranges come from the Category element and filter entries as they are read,
 * so that element must come before Data, and setLanguage must run before loading. Repeated loads
 * add to the same maps.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.util.Constant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

/** Error Definition Class
 *
 *
 * @see XmlResourceParser
 */
public class TalrifenErrorDefinition {
	// SAXParser!
	private SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	// language
	private String language = Locale.getDefault().getDisplayLanguage(
			Locale.ENGLISH);
	// errorStart
	private long errorStart = 0;
	// errorEnd
	private long errorEnd = 0;
	// warningStart
	private long warningStart = 0;
	// warningEnd
	private long warningEnd = 0;
	// errorMessages
	private Map<Long, String> errorMessages = new HashMap<Long, String>();
	// warningMessages
	private Map<Long, String> warningMessages = new HashMap<Long, String>();

	/**
	 * Defaults to the English display name of the default locale's language, such as "English" or
	 * "German". A Language element is read only when its id attribute equals this value, ignoring
	 * case.
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Affects only loads that start afterwards. A null value makes the handlers throw
	 * NullPointerException on reaching a Language element with an id, because they call
	 * compareToIgnoreCase on it.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Inclusive lower bound for kept error ids. It starts at 0 and is overwritten only by a
	 * non-empty range attribute on the matching Category element.
	 */
	public long getErrorStart() {
		return errorStart;
	}

	public void setErrorStart(long errorStart) {
		this.errorStart = errorStart;
	}

	/**
	 * Inclusive upper bound for kept error ids. If both bounds stay at 0, only an Error with id 0
	 * is stored.
	 */
	public long getErrorEnd() {
		return errorEnd;
	}

	public void setErrorEnd(long errorEnd) {
		this.errorEnd = errorEnd;
	}

	/**
	 * The warning bounds work like the error bounds but filter Warning elements into
	 * warningMessages.
	 */
	public long getWarningStart() {
		return warningStart;
	}

	public void setWarningStart(long warningStart) {
		this.warningStart = warningStart;
	}

	public long getWarningEnd() {
		return warningEnd;
	}

	public void setWarningEnd(long warningEnd) {
		this.warningEnd = warningEnd;
	}

	/**
	 * Returns the field itself rather than a copy, so callers see entries added by later loads.
	 */
	public Map<Long, String> getErrorMessages() {
		return errorMessages;
	}

	/**
	 * The handlers fetch the map through the getter on every put, so a map set here before a load
	 * receives that load's messages.
	 */
	public void setErrorMessages(Map<Long, String> errorMessages) {
		this.errorMessages = errorMessages;
	}

	public Map<Long, String> getWarningMessages() {
		return warningMessages;
	}

	public void setWarningMessages(Map<Long, String> warningMessages) {
		this.warningMessages = warningMessages;
	}

	/**
	 * A new SAXParser and handler are made per call, so the handler flags start false each time.
	 * The ranges and maps on this object carry over between calls.
	 */
	protected void parse(File file) throws ParserConfigurationException,
			SAXException, IOException {
		parserFactory.newSAXParser().parse(file,
				new TalrifenErrorDefinitionDefaultHandler(this));
	}

	protected void parse(InputSource is) throws ParserConfigurationException,
			SAXException, IOException {
		parserFactory.newSAXParser().parse(is,
				new TalrifenErrorDefinitionDefaultHandler(this));
	}

	protected void parse(InputStream is) throws ParserConfigurationException,
			SAXException, IOException {
		parserFactory.newSAXParser().parse(is,
				new TalrifenErrorDefinitionDefaultHandler(this));
	}

	/**
	 * The string is handed to the SAX parser as a URI to open, not as XML text.
	 */
	protected void parse(String uri) throws ParserConfigurationException,
			SAXException, IOException {
		parserFactory.newSAXParser().parse(uri,
				new TalrifenErrorDefinitionDefaultHandler(this));
	}

	/**
	 * Drives the pull parser from its current event up to END_DOCUMENT, turning start and end tags
	 * into TalrifenErrorDefinitionHandler calls. Text and other events are skipped.
	 */
	protected void parse(XmlResourceParser res) throws XmlPullParserException,
			IOException {
		// A new handler per call, so its flags are false even if the parser is already past
		// START_DOCUMENT and startDocument never runs.
		TalrifenErrorDefinitionHandler eh = new TalrifenErrorDefinitionHandler(
				this);

		int eventType;
		// Starts from whatever event the parser is on now. A parser that has already advanced into
		// the document misses the tags before that point.
		while ((eventType = res.getEventType()) != XmlResourceParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlResourceParser.START_DOCUMENT:
				eh.startDocument();
				break;
			case XmlResourceParser.START_TAG:
				String tag = res.getName();
				// Built fresh for each start tag, so startTag sees only that tag's attributes,
				// looked up by the Constant names.
				Map<String, String> attrs = new HashMap<String, String>();
				for (int i = 0; i < res.getAttributeCount(); i++) {
					attrs.put(res.getAttributeName(i), res.getAttributeValue(i));
				}
				eh.startTag(tag, attrs);
				break;
			case XmlResourceParser.END_DOCUMENT:
				eh.endDocument();
				break;
			case XmlResourceParser.END_TAG:
				eh.endTag(res.getName());
				break;
			}
			// Advancing after the switch makes sure each event is handled before moving on.
			// Calling next earlier would skip the first event; dropping it would loop forever.
			res.next();
		}
		// Runs once the loop reaches END_DOCUMENT; the handler's endDocument does nothing.
		eh.endDocument();
	}

	/**
	 * Each load overload only calls the parse overload for the same source type. Parser errors,
	 * and handler exceptions such as the one Long.decode throws for a malformed id, reach the
	 * caller unchanged.
	 */
	public void load(File file) throws ParserConfigurationException,
			SAXException, IOException {
		// file load wrapper
		parse(file);
	}

	public void load(InputSource is) throws ParserConfigurationException,
			SAXException, IOException {
		// InputSource load wrapper
		parse(is);
	}

	public void load(InputStream is) throws ParserConfigurationException,
			SAXException, IOException {
		// InputStream load wrapper
		parse(is);
	}

	public void load(String uri) throws ParserConfigurationException,
			SAXException, IOException {
		// uri load wrapper
		parse(uri);
	}

	public void load(XmlResourceParser res) throws XmlPullParserException,
			IOException {
		// XmlResourceParser load wrapper
		parse(res);
	}

	/**
	 * Dumps the current ranges and messages for inspection. A section header is printed only when
	 * its map has entries.
	 */
	protected void print(PrintStream ps) {
		ps.println("=== Error Define");
		ps.println("language = \"" + language + "\"");
		ps.println("errorStart = " + errorStart);
		ps.println("errorEnd = " + errorEnd);
		ps.println("warningStart = " + warningStart);
		ps.println("warningEnd = " + warningEnd);
		if (errorMessages.size() > 0) {
			ps.println("--- error messages");
			// HashMap iteration order is unspecified, so ids are not printed in numeric order.
			for (Long elem : errorMessages.keySet()) {
				String msg = errorMessages.get(elem);
				ps.println(elem + " : " + msg);
			}
		}
		if (warningMessages.size() > 0) {
			ps.println("--- warning messages");
			for (Long elem : warningMessages.keySet()) {
				String msg = warningMessages.get(elem);
				ps.println(elem + " : " + msg);
			}
		}
	}

	/**
	 * The relative path is resolved against the process working directory.
	 */
	public static void main(String[] args)
			throws ParserConfigurationException, SAXException, IOException {
		// main for test
		TalrifenErrorDefinition errorDefine = new TalrifenErrorDefinition();
		// build a document
		errorDefine.load(new File("./res/xml/errordefine.xml"));
		// print out the document
		errorDefine.print(System.out);
	}

	/**
	 * Tracks the element path ErrorDefine > Info > Category and ErrorDefine > Data > Language >
	 * Errors/Warnings > Error/Warning with one flag per level. A flag is set only while its
	 * parent's flag is set, and tag names compare ignoring case. The logic mirrors
	 * TalrifenErrorDefinitionHandler, so change both together.
	 */
	protected class TalrifenErrorDefinitionDefaultHandler extends
			DefaultHandler2 {
		/**
		 * The range bounds are read from this object while parsing, and the messages are stored
		 * into it.
		 */
		private TalrifenErrorDefinition errorDefine;
		/**
		 * Each flag marks one open element on the tracked path. A deeper flag is set only inside a
		 * branch where every ancestor flag is already true.
		 */
		private boolean startedErrorDefine;
		private boolean startedInfo;
		private boolean startedCategory;
		private boolean startedData;
		private boolean startedLanguage;
		/**
		 * Errors and Warnings are never open together, because a Warnings tag is recognised only
		 * in the branch reached when startedErrors is false.
		 */
		private boolean startedErrors;
		private boolean startedError;
		private boolean startedWarnings;
		private boolean startedWarning;

		public TalrifenErrorDefinitionDefaultHandler(
				TalrifenErrorDefinition errorDefine) {
			super();
			this.errorDefine = errorDefine;
		}

		public TalrifenErrorDefinition getErrorDefine() {
			return errorDefine;
		}

		/**
		 * Clears every flag so that parsing starts outside the tracked path.
		 */
		@Override
		public void startDocument() throws SAXException {
			startedErrorDefine = false;
			startedInfo = false;
			startedCategory = false;
			startedData = false;
			startedLanguage = false;
			startedErrors = false;
			startedError = false;
			startedWarnings = false;
			startedWarning = false;
		}

		@Override
		public void endDocument() throws SAXException {
			/* nop */
		}

		/**
		 * Walks the flags from the outermost level inward to find the deepest open level, then
		 * tests only whether this tag opens the next level or, at the bottom, is an entry. For
		 * example, ErrorDefine, Data, a matching Language and Errors set four flags, after which
		 * each Error tag adds one message. Tags that match nothing at the current level are
		 * ignored, and so are their children.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (startedErrorDefine) {
				// Data is tested before Info, and while Info is open only Category is looked for,
				// so Data cannot open inside Info.
				if (startedData) {
					// startedErrorDefine && startedData
					if (startedLanguage) {
						// startedErrorDefine && startedData && startedLanguage
						if (startedErrors) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedErrors
							if (!startedError
									&& (qName
											.compareToIgnoreCase(Constant.ERROR) == 0)) {
								// startedErrorDefine && startedData &&
								// startedLanguage && startedErrors && Error
								long id = Long.decode(attributes
										.getValue(Constant.ID));
								// The id is parsed with Long.decode just above, so "1000", "0x3E8"
								// and "#3E8" all give 1000, while a missing or malformed id throws
								// and stops the parse. A missing message is stored as null.
								String message = attributes
										.getValue(Constant.MSG);
								// Inclusive check against the bounds read from Category. With a
								// range of 1000 to 1999, ids 1000 and 1999 are kept and 2000 is
								// dropped. A repeated id replaces the earlier message.
								if (id >= errorDefine.getErrorStart()
										&& id <= errorDefine.getErrorEnd()) {
									errorDefine.getErrorMessages().put(id,
											message);
								}
							}
						} else if (startedWarnings) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedWarnings
							if (!startedWarning
									&& (qName
											.compareToIgnoreCase(Constant.WARNING) == 0)) {
								// startedErrorDefine && startedData &&
								// startedLanguage && startedWarnings &&
								// Warning
								long id = Long.decode(attributes
										.getValue(Constant.ID));
								String message = attributes
										.getValue(Constant.MSG);
								// Same inclusive check as for errors, against the warning bounds.
								if (id >= errorDefine.getWarningStart()
										&& id <= errorDefine.getWarningEnd()) {
									errorDefine.getWarningMessages().put(id,
											message);
								}
							}
						} else {
							// startedErrorDefine && startedData &&
							// startedLanguage
							if (!startedErrors
									&& (qName
											.compareToIgnoreCase(Constant.ERRORS) == 0)) {
								// startedErrorDefine && startedData &&
								// startedLanguage && Errors
								startedErrors = true;
							} else if (!startedWarnings
									&& (qName
											.compareToIgnoreCase(Constant.WARNINGS) == 0)) {
								// startedErrorDefine && startedData &&
								// startedLanguage && Warnings
								startedWarnings = true;
							}
						}
					} else {
						// startedErrorDefine && startedData
						if (!startedLanguage
								&& (qName
										.compareToIgnoreCase(Constant.LANGUAGE) == 0)) {
							// startedErrorDefine && startedData && Language
							String language = attributes.getValue(Constant.ID);
							// The null check passes over Language elements without an id. Because
							// case is ignored, "english" matches the default "English". A section
							// that does not match stays closed, and its Errors and Warnings are
							// ignored.
							if (language != null
									&& (errorDefine.getLanguage()
											.compareToIgnoreCase(language) == 0)) {
								// startedErrorDefine && startedData && Language
								// && MATCH Language
								startedLanguage = true;
							}
						}
					}
				} else {
					// startedErrorDefine
					if (startedInfo) {
						// startedErrorDefine && startedInfo
						if (!startedCategory
								&& (qName
										.compareToIgnoreCase(Constant.CATEGORY) == 0)) {
							// startedErrorDefine && startedInfo && Category
							String category = attributes.getValue(Constant.ID);
							// Only a Category whose id equals Constant.HYBRID, ignoring case,
							// supplies ranges; other categories are passed over.
							if (category != null
									&& (category
											.compareToIgnoreCase(Constant.HYBRID) == 0)) {
								// startedErrorDefine && startedInfo && Category
								// && MATCH HYBRID
								String errorStart = attributes
										.getValue(Constant.ERRORSTART);
								String errorEnd = attributes
										.getValue(Constant.ERROREND);
								String warningStart = attributes
										.getValue(Constant.WARNINGSTART);
								String warningEnd = attributes
										.getValue(Constant.WARNINGEND);
								// An empty or absent attribute leaves the current bound unchanged,
								// so a Category may set only some of the four bounds.
								if (errorStart != null && errorStart.length() > 0) {
									errorDefine.setErrorStart(Long
											.decode(errorStart));
								}
								if (errorEnd != null && errorEnd.length() > 0) {
									errorDefine
											.setErrorEnd(Long.decode(errorEnd));
								}
								if (warningStart != null
										&& warningStart.length() > 0) {
									errorDefine.setWarningStart(Long
											.decode(warningStart));
								}
								if (warningEnd != null && warningEnd.length() > 0) {
									errorDefine.setWarningEnd(Long
											.decode(warningEnd));
								}
								// Set only after a match, so further Category tags are ignored
								// until this one closes.
								startedCategory = true;
							}
						}
					} else {
						// startedErrorDefine
						if (!startedData
								&& (qName.compareToIgnoreCase(Constant.DATA) == 0)) {
							// startedErrorDefine && Data
							startedData = true;
						} else if (!startedInfo
								&& (qName.compareToIgnoreCase(Constant.INFO) == 0)) {
							// startedErrorDefine && Info
							startedInfo = true;
						}
					}
				}
			} else {
				// Not startedErrorDefine
				if (!startedErrorDefine
						&& (qName.compareToIgnoreCase(Constant.ERRORDEFINE) == 0)) {
					// ErrorDefine
					startedErrorDefine = true;
				}
			}
		}

		/**
		 * Checks the deepest candidate level first and works outward, returning after the first
		 * flag it clears, so one end tag closes at most one level. End tags of untracked elements
		 * match no open flag and change nothing. Depth is not counted, so a nested element whose
		 * name equals an open level closes that level.
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (startedErrorDefine) {
				if (startedData) {
					// startedErrorDefine && startedData
					if (startedLanguage) {
						// startedErrorDefine && startedData && startedLanguage
						if (startedErrors) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedErrors
							if (startedError
									&& (qName
											.compareToIgnoreCase(Constant.ERROR) == 0)) {
								// startedErrorDefine && startedData &&
								// startedLanguage && startedErrors && startedError
								startedError = false;
								return;
							}
						} else if (startedWarnings && startedWarning
								&& (qName.compareToIgnoreCase(Constant.WARNING) == 0)) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedWarnings && startedWarning
							startedWarning = false;
							return;
						}
						// Reached when the end tag was not an entry, so the open Errors or
						// Warnings list can close here.
						if (startedErrors
								&& (qName
										.compareToIgnoreCase(Constant.ERRORS) == 0)) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedErrors
							startedErrors = false;
							return;
						} else if (startedWarnings
								&& (qName
										.compareToIgnoreCase(Constant.WARNINGS) == 0)) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedWarnings
							startedWarnings = false;
							return;
						}
					}
					// Once Language closes, a later Language element with a matching id can open
					// again and add to the same maps.
					if (startedLanguage
							&& (qName.compareToIgnoreCase(Constant.LANGUAGE) == 0)) {
						// startedErrorDefine && startedData && startedLanguage
						startedLanguage = false;
						return;
					}
				} else {
					// startedErrorDefine
					if (startedInfo && startedCategory
							&& (qName.compareToIgnoreCase(Constant.CATEGORY) == 0)) {
						// startedErrorDefine && startedInfo && startedCategory
						startedCategory = false;
						return;
					}
				}
				// Data and Info close here, after the checks for their inner levels found no
				// match.
				if (startedData
						&& (qName.compareToIgnoreCase(Constant.DATA) == 0)) {
					// startedErrorDefine && startedData
					startedData = false;
					return;
				}
				if (startedInfo
						&& (qName.compareToIgnoreCase(Constant.INFO) == 0)) {
					// startedErrorDefine && startedInfo
					startedInfo = false;
					return;
				}
			}
			// Tested last, so ErrorDefine closes only when no inner level claimed the end tag.
			if (startedErrorDefine
					&& (qName.compareToIgnoreCase(Constant.ERRORDEFINE) == 0)) {
				// startedErrorDefine
				startedErrorDefine = false;
			}
		}
	}

	/**
	 * Same state machine as TalrifenErrorDefinitionDefaultHandler, driven by
	 * parse(XmlResourceParser) with attributes supplied as a map. Keep the two in step.
	 */
	protected class TalrifenErrorDefinitionHandler {
		/**
		 * Same role as in the SAX handler: it supplies the bounds and receives the entries.
		 */
		private TalrifenErrorDefinition errorDefine;
		private boolean startedErrorDefine;
		private boolean startedInfo;
		private boolean startedCategory;
		private boolean startedData;
		private boolean startedLanguage;
		private boolean startedErrors;
		private boolean startedError;
		private boolean startedWarnings;
		private boolean startedWarning;

		public TalrifenErrorDefinitionHandler(TalrifenErrorDefinition errorDefine) {
			this.errorDefine = errorDefine;
		}

		public TalrifenErrorDefinition getErrorDefine() {
			return errorDefine;
		}

		/**
		 * Called by parse(XmlResourceParser) only when the pull parser is still at START_DOCUMENT.
		 */
		public void startDocument() {
			startedErrorDefine = false;
			startedInfo = false;
			startedCategory = false;
			startedData = false;
			startedLanguage = false;
			startedErrors = false;
			startedError = false;
			startedWarnings = false;
			startedWarning = false;
		}

		public void endDocument() {
			/* nop */
		}

		/**
		 * Same transitions as startElement, but attributes come from the map. A missing key gives
		 * null, as Attributes.getValue does for an absent attribute.
		 */
		public void startTag(String tag, Map<String, String> attrs) {
			if (startedErrorDefine) {
				if (startedData) {
					// startedErrorDefine && startedData
					if (startedLanguage) {
						// startedErrorDefine && startedData && startedLanguage
						if (startedErrors) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedErrors
							if (!startedError
									&& (tag.compareToIgnoreCase(Constant.ERROR) == 0)) {
								// startedErrorDefine && startedData &&
								// startedLanguage && startedErrors && Error
								long id = Long.decode(attrs.get(Constant.ID));
								String message = attrs.get(Constant.MSG);
								// Inclusive error range check. A repeated id replaces the earlier
								// message.
								if (id >= errorDefine.getErrorStart()
										&& id <= errorDefine.getErrorEnd()) {
									errorDefine.getErrorMessages().put(id,
											message);
								}
							}
						} else if (startedWarnings) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedWarnings
							if (!startedWarning
									&& (tag.compareToIgnoreCase(Constant.WARNING) == 0)) {
								// startedErrorDefine && startedData &&
								// startedLanguage && startedWarnings &&
								// Warning
								long id = Long.decode(attrs.get(Constant.ID));
								String message = attrs.get(Constant.MSG);
								// Inclusive warning range check against the warning bounds.
								if (id >= errorDefine.getWarningStart()
										&& id <= errorDefine.getWarningEnd()) {
									errorDefine.getWarningMessages().put(id,
											message);
								}
							}
						} else {
							// startedErrorDefine && startedData &&
							// startedLanguage
							if (!startedErrors
									&& (tag.compareToIgnoreCase(Constant.ERRORS) == 0)) {
								// startedErrorDefine && startedData &&
								// startedLanguage && Errors
								startedErrors = true;
							} else if (!startedWarnings
									&& (tag.compareToIgnoreCase(Constant.WARNINGS) == 0)) {
								// startedErrorDefine && startedData &&
								// startedLanguage && Warnings
								startedWarnings = true;
							}
						}
					} else {
						// startedErrorDefine && startedData
						if (!startedLanguage
								&& (tag.compareToIgnoreCase(Constant.LANGUAGE) == 0)) {
							// startedErrorDefine && startedData && Language
							String language = attrs.get(Constant.ID);
							// Opens Language only when the element has a non-null id equal to
							// getLanguage(), ignoring case.
							if (language != null
									&& (errorDefine.getLanguage()
											.compareToIgnoreCase(language) == 0)) {
								// startedErrorDefine && startedData && Language
								// && MATCH Language
								startedLanguage = true;
							}
						}
					}
				} else {
					// startedErrorDefine
					if (startedInfo) {
						// startedErrorDefine && startedInfo
						if (!startedCategory
								&& (tag.compareToIgnoreCase(Constant.CATEGORY) == 0)) {
							// startedErrorDefine && startedInfo && Category
							String category = attrs.get(Constant.ID);
							if (category != null
									&& (category
											.compareToIgnoreCase(Constant.HYBRID) == 0)) {
								// startedErrorDefine && startedInfo && Category
								// && MATCH HYBRID
								String errorStart = attrs.get(Constant.ERRORSTART);
								String errorEnd = attrs.get(Constant.ERROREND);
								String warningStart = attrs
										.get(Constant.WARNINGSTART);
								String warningEnd = attrs.get(Constant.WARNINGEND);
								// Only non-empty values overwrite the bounds. Each is decoded with
								// Long.decode, so a hex value such as "0x7D0" gives 2000.
								if (errorStart != null && errorStart.length() > 0) {
									errorDefine.setErrorStart(Long
											.decode(errorStart));
								}
								if (errorEnd != null && errorEnd.length() > 0) {
									errorDefine
											.setErrorEnd(Long.decode(errorEnd));
								}
								if (warningStart != null
										&& warningStart.length() > 0) {
									errorDefine.setWarningStart(Long
											.decode(warningStart));
								}
								if (warningEnd != null && warningEnd.length() > 0) {
									errorDefine.setWarningEnd(Long
											.decode(warningEnd));
								}
								startedCategory = true;
							}
						}
					} else {
						// startedErrorDefine
						if (!startedData
								&& (tag.compareToIgnoreCase(Constant.DATA) == 0)) {
							// startedErrorDefine && Data
							startedData = true;
						} else if (!startedInfo
								&& (tag.compareToIgnoreCase(Constant.INFO) == 0)) {
							// startedErrorDefine && Info
							startedInfo = true;
						}
					}
				}
			} else {
				// Not startedErrorDefine
				if (!startedErrorDefine
						&& (tag.compareToIgnoreCase(Constant.ERRORDEFINE) == 0)) {
					// ErrorDefine
					startedErrorDefine = true;
				}
			}
		}

		/**
		 * Mirrors endElement: it tests the deepest flag first and clears at most one flag per end
		 * tag.
		 */
		public void endTag(String tag) {
			if (startedErrorDefine) {
				if (startedData) {
					// startedErrorDefine && startedData
					if (startedLanguage) {
						// startedErrorDefine && startedData && startedLanguage
						if (startedErrors) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedErrors
							if (startedError
									&& (tag.compareToIgnoreCase(Constant.ERROR) == 0)) {
								// startedErrorDefine && startedData &&
								// startedLanguage && startedErrors && startedError
								startedError = false;
								return;
							}
						} else if (startedWarnings && startedWarning
								&& (tag.compareToIgnoreCase(Constant.WARNING) == 0)) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedWarnings && startedWarning
							startedWarning = false;
							return;
						}
						if (startedErrors
								&& (tag.compareToIgnoreCase(Constant.ERRORS) == 0)) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedErrors
							startedErrors = false;
							return;
						} else if (startedWarnings
								&& (tag.compareToIgnoreCase(Constant.WARNINGS) == 0)) {
							// startedErrorDefine && startedData &&
							// startedLanguage && startedWarnings
							startedWarnings = false;
							return;
						}
					}
					if (startedLanguage
							&& (tag.compareToIgnoreCase(Constant.LANGUAGE) == 0)) {
						// startedErrorDefine && startedData && startedLanguage
						startedLanguage = false;
						return;
					}
				} else {
					// startedErrorDefine
					if (startedInfo && startedCategory
							&& (tag.compareToIgnoreCase(Constant.CATEGORY) == 0)) {
						// startedErrorDefine && startedInfo && startedCategory
						startedCategory = false;
						return;
					}
				}
				if (startedData
						&& (tag.compareToIgnoreCase(Constant.DATA) == 0)) {
					// startedErrorDefine && startedData
					startedData = false;
					return;
				}
				if (startedInfo
						&& (tag.compareToIgnoreCase(Constant.INFO) == 0)) {
					// startedErrorDefine && startedInfo
					startedInfo = false;
					return;
				}
			}
			if (startedErrorDefine
					&& (tag.compareToIgnoreCase(Constant.ERRORDEFINE) == 0)) {
				// startedErrorDefine
				startedErrorDefine = false;
			}
		}
	}
}
