/*
 * Loads the tips raw resource as XML and stores one TipCategory row per category plus one Tip row
 * per tip through ORMLite DAOs. storeTipsInDb drives the flow: rawToString reads the bytes,
 * XMLDocumentfromString builds a DOM Document, and createTipCategory and createTip read key/string
 * pairs from each dict. Each row gets its id from the helper's getNextFreeId before create, so
 * inserts happen one at a time in document order.
 */
package nl.sollefen.android.util;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import me.nortavel.rad.smodel.database.DatabaseHelper;
import me.nortavel.rad.smodel.util.RADAConfig;

import nl.sollefen.android.R;
import nl.sollefen.android.model.Tip;
import nl.sollefen.android.model.TipCategory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TipsFactory {

	/**
	 * Store the tips in the local SQLite database.
	 * 
	 * @param _context
	 * @param _databaseHelper
	 */
	public void storeTipsInDb(Context _context, DatabaseHelper _databaseHelper) {

		// Parse the xml with DOM.
		Document tipsDocument = XMLDocumentfromString(rawToString(_context, R.raw.tips));
		
		// Tip categories are <dict> elements that contain an <array> of tips.
		NodeList dictElements = tipsDocument.getElementsByTagName("dict");

		// getElementsByTagName returns every dict in the document, including tip dicts nested
		// inside arrays; those are skipped only because they have no direct <array> child.
		for (int i = 0; i < dictElements.getLength(); i++) {

			Element dictElement = (Element) dictElements.item(i);
			Element arrayEl = searchArrayElement(dictElement.getChildNodes());

			if (arrayEl != null) {

				TipCategory tipCategory = createTipCategory(dictElement);

				try {
					Dao<TipCategory, Long> tipCategoryDao = _databaseHelper.getSModelDao(TipCategory.class);
					// The id is assigned before create, and refresh reloads the stored row so this
					// same object can be set on each tip below.
					Long nextId = _databaseHelper.getNextFreeId(TipCategory.class);
					tipCategory.setId(nextId);
					tipCategoryDao.create(tipCategory);
					tipCategoryDao.refresh(tipCategory);

					Dao<Tip, Long> tipDao = _databaseHelper.getSModelDao(Tip.class);
					// This searches all descendants of the array, so every dict inside it, at any
					// depth, becomes a tip.
					NodeList tipElements = arrayEl.getElementsByTagName("dict");

					for (int k = 0; k < tipElements.getLength(); k++) {

						Tip newTip = this.createTip((Element) tipElements.item(k));
						Long nextTipId = _databaseHelper.getNextFreeId(Tip.class);
						newTip.setId(nextTipId);
						newTip.setTipCategory(tipCategory);
						tipDao.create(newTip);
					}
				} catch (SQLException e) {
					// An SQLException ends this category's remaining tips, but the outer loop goes
					// on with the next category and rows already created stay.
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Search for array element in the NodeList. Return NULL if not found.
	 */
	private Element searchArrayElement(NodeList _nodeList) {
		Element arrayEl = null;
		// The loop does not break, so with several <array> children the last one is returned.
		for (int j = 0; j < _nodeList.getLength(); j++) {
			Node childNode = _nodeList.item(j);
			String childNodeName = childNode.getNodeName();
			if (childNodeName != null && childNodeName.equals("array")) {
				arrayEl = (Element) childNode;
			}
		}
		return arrayEl;
	}

	private TipCategory createTipCategory(Element _element) {
		String title = "";
		String image = "";

		NodeList childnodes = _element.getChildNodes();
		int i = 0;
		// Precondition: the dict must hold both category keys with non-empty strings; otherwise
		// item(i) runs past the end, returns null, and the next getNodeName call throws.
		while (title.length() == 0 || image.length() == 0) {
			Node node = childnodes.item(i);

			if (node.getNodeName() != null && node.getNodeName().equals("key")) {
				String current = node.getTextContent();
				// move to next <string>
				while (node.getNodeName() == null || !node.getNodeName().equals("string")) {
					i++;
					node = childnodes.item(i);
				}
				String following = node.getTextContent();
				if (current.equals("category-name")) {
					title = following;
				} else if (current.equals("category-image")) {
					image = following;
				}
			}
			// i now points at the <string> just read, so this moves past the value.
			i++;
		}
		if(RADAConfig.DEBUG) {
			Log.i("create TipCategory", title+" - "+image);
		}
		return new TipCategory(title, image);
	}
	
	private Tip createTip(Element _element) {
		String content = null;
		String title = null;
		NodeList childnodes = _element.getChildNodes();
		int j = 0;
		// The loop stops on non-null, so an empty <string> is accepted here, unlike
		// createTipCategory, which needs non-empty text.
		while (title == null || content == null) {
			Node node = childnodes.item(j);
			if (node.getNodeName() != null && node.getNodeName().equals("key")) {
				String current = node.getTextContent();
				// move to next <string>
				while (node.getNodeName() == null || !node.getNodeName().equals("string")) {
					j++;
					node = childnodes.item(j);
				}
				String following = node.getTextContent();
				if (current.equals("item-name")) {
					title = following;
				} else if (current.equals("item-content")) {
					content = following;
				}
			}
			j++;
		}
		if(RADAConfig.DEBUG) {
			Log.i("create Category", title+" - "+content);
		}
		return new Tip(title, content);
	}

	/**
	 * Transform raw resource to string.
	 * 
	 * @param _rawResId
	 * @return String
	 */
	public String rawToString(Context _context, int _rawResId) {

		InputStream inputStream = _context.getResources().openRawResource(_rawResId);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		int i;
		try {
			// Copies one byte per read call until read returns -1 at end of stream.
			i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			// If read throws, close is skipped and the bytes gathered so far are still returned.
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Decodes the bytes with the platform default charset.
		return byteArrayOutputStream.toString();
	}

	/**
	 * Transform a string containing XML to XML document
	 */
	public Document XMLDocumentfromString(String _xmlString) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;

		try {
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(_xmlString));
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			System.out.println("XML parse error: " + e.getMessage());
			// Any failure returns null, and storeTipsInDb then throws a NullPointerException when
			// it calls getElementsByTagName.
			return null;
		} catch (SAXException e) {
			System.out.println("Wrong XML file structure: " + e.getMessage());
			return null;
		} catch (IOException e) {
			System.out.println("I/O exeption: " + e.getMessage());
			return null;
		}

		return doc;
	}
}
