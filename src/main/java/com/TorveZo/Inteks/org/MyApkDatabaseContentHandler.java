/*
 * SAX handler that fills the static apkDatabase map from the package elements of an XML document.
 * Constructing it replaces the map with an empty one, so it must be created before parsing, and it
 * discards earlier entries.
 */
package com.TorveZo.Inteks.org;

import android.content.Context;
import android.content.res.Resources;

import com.Elvazo.Inteks.org.myLogger;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyApkDatabaseContentHandler extends DefaultHandler {
	private Context con;
	public String currentValue = null;
	private Resources res;

	public MyApkDatabaseContentHandler(Context context) {
		con = context;
		apkdescriptions.apkDatabase.mad = new Hashtable<String, apkdescriptions.apkDatabase>();
		res = context.getResources();
	}

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		try {
			if (localName.equals("package")) {
				String namestring = attributes.getValue("name");
				if (namestring == null) return;
				try {
					// several package names may be separated by ';' or ','
					String[] names = namestring.split("[;,]");
					// Each name gets its own entry with the same text and flags; for example,
					// "a;b, c" yields a, b and c.
					for (String s : names) {
						String name = s.trim();
						String text = attributes.getValue("text");
						int safeToRemove = 0;
						int safeToOdex = 0;
						int dontStop = 0;
						// A missing attribute passes null, and the resulting exception is
						// swallowed, leaving the flag at 0.
						try {
							safeToRemove = TextToIntBool(attributes
									.getValue("safeToRemove"));
						} catch (Exception c) {
						}

						try {
							safeToOdex = TextToIntBool(attributes
									.getValue("safeToOdex"));
						} catch (Exception c) {
						}
						try {
							dontStop = TextToIntBool(attributes
									.getValue("dontStop"));
						} catch (Exception c) {
						}
				
						if (text != null) {
							String retVal = text;
							// Text that names a string resource is replaced by that resource's
							// value; otherwise it is kept as written.
							int resid = res.getIdentifier(text, "string",
									con.getPackageName());
							if (resid > 0)
								retVal = res.getString(resid);
							text = retVal;
						} else {
							text = "";
						}
						apkdescriptions.apkDatabase item = new apkdescriptions.apkDatabase(name, text,
								safeToRemove, safeToOdex);
						item.dontStop = dontStop;
						if (name.toLowerCase().endsWith(".apk")) {
							item.apkdesc = true;
						}
					 
						// Keys are lowercased; for a duplicate, the first entry is kept and the
						// later one is only logged.
						if (apkdescriptions.apkDatabase.mad.containsKey(name.toLowerCase())) {
							myLogger.LogErr("Duplicate:" + name);
							}
						else				
							apkdescriptions.apkDatabase.mad.put((name.toLowerCase()), item);
					}
				} catch (Exception c) {
					myLogger.LogErr("Error:" + c.getMessage());
				}
			}
		} catch (Exception e) {
			myLogger.LogErr("Error:" + e.getMessage());
		}
	}

	/**
	 * Case aside, yes gives 1, no gives -1 and any other text gives 0.
	 */
	int TextToIntBool(String Text) {
		if (Text.equalsIgnoreCase("yes"))
			return 1;
		if (Text.equalsIgnoreCase("no"))
			return -1;
		return 0;
	}

}
