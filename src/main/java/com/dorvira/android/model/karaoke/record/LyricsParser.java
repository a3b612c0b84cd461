/*
 * Reads a timed-lyrics XML file into a map from start time in seconds to Lyrics, kept in document
 * order, and provides the decimal rounding used for those keys and for the engine's timing values.
 * Each "p" child of every "div" gives one entry: its first child's text becomes the sentence, and
 * its "begin" attribute, read as minutes:seconds, becomes the start time. File and parse errors
 * are printed and the entries read so far are returned.
 */
package com.dorvira.android.model.karaoke.record;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class LyricsParser {

    @NotNull
    public static LinkedHashMap<Double, Lyrics> parseTrack(String xmlLyricsFilename, Context context) {

        LinkedHashMap<Double, Lyrics> lyricsSet = new LinkedHashMap<>();

        File file = new File(xmlLyricsFilename);
        InputStream in;

        try {
            in = new FileInputStream(file);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded, and external entities are switched off where
            // the parser supports it, so the file's content is parsed without fetching anything
            // outside it.
            dbFactory.setExpandEntityReferences(false);
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser; it does not resolve external entities
            }

            DocumentBuilder dBuilder = null;

            dBuilder = dbFactory.newDocumentBuilder();

            Document doc = dBuilder.parse(in);

            NodeList nList = null;
            if (doc != null) {
                Element element = doc.getDocumentElement();
                nList = element.getElementsByTagName("div");
            }

            for (int index = 0; index < nList.getLength(); index++) {
                Node node = nList.item(index);

                NodeList children = node.getChildNodes();

                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);

                    if (child.getNodeName().equalsIgnoreCase("p")) {
                        Lyrics l = new Lyrics();

                        // An empty <p/> gives an empty sentence, not a null one.
                        l.setSentence(child.getFirstChild() == null ? "" : child.getFirstChild().getNodeValue());

                        NamedNodeMap attr = child.getAttributes();

                        // xml file is using following token:
                        // begin="mm:ss"
                        // Example begin="01:15"

                        String token = "begin";
                        String begin = attr.getNamedItem(token).getNodeValue();
                        //Convert the begin time to seconds
                        String[] beginTab = begin.split(":");
                        // Example: begin="01:15" splits into "01" and "15", giving 15 + 60 × 1 =
                        // 75.0 seconds. Fractional seconds such as "01:15.5" give 75.5.
                        double beginVal = Double.valueOf(beginTab[1]);
                        beginVal += 60d * Double.valueOf(beginTab[0]);
                        l.setStartTime(beginVal);
                        // Keys are rounded to one decimal. Two lines with the same rounded time
                        // keep one entry holding the later Lyrics, at the earlier line's position
                        // in iteration order.
                        lyricsSet.put(round(beginVal, 1), l);
                        System.out.println(l.getSentence());
                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lyricsSet;
    }

    /**
     * Rounds half up by scaling with repeated multiplication by 10. Example: round(0.1234, 3)
     * gives 123.4, then 123, then 0.123. The repeated division can leave small binary
     * floating-point error in the result.
     */
    public static double round(double value, int places) {
        for (int i = 0; i < places; i++) {
            value *= 10;
        }
        value = (double) Math.round(value);
        for (int i = 0; i < places; i++) {
            value /= 10;
        }
        return value;
    }

}
