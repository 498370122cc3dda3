/*
 * Loads radio station lists from XML and turns each RadioStation element into a RadioStation
 * object. The network path downloads the list once into a cache file and then parses that file.
 * Any parse failure deletes the cache, so the next call downloads again. The asset path reads a
 * bundled XML file instead, then drops stations with duplicate names and sorts the rest by name.
 * Both parsers clear and refill the shared radioStations vector and replace the radioStation
 * array, so an instance holds only the list it parsed last.
 */
package com.lorremex.radio.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.lorremex.radio.model.RadioStation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Comparator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class URLRadioStations {
	
	
	/**
	 * Parses an XML string in memory with the namespace-aware builder from getDocumentBuilder; any
	 * parse error is thrown to the caller.
	 */
	public static Document load(String xml) throws Exception {
        return getDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static DocumentBuilder getDocumentBuilder()
                    throws ParserConfigurationException {
        // A new factory is made on every call, so no builder settings or state are shared between
        // parses.
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);
        return builderFactory.newDocumentBuilder();
    }

    /**
     * Holds the array most recently returned by either getStationsList method.
     */
    public RadioStation[] radioStation;
	/**
	 * Working list that each parse clears and refills before it is copied into radioStation.
	 */
	private Vector<RadioStation> radioStations=new Vector<RadioStation>();

	/**
	 * Returns true only once the whole response body has been written to cacheFile; any failure is
	 * printed and gives false, and the connection is disconnected in either case.
	 */
	public boolean downloadStationsList(String radioUrl,File cacheFile) {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(radioUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// no request body: output would turn the GET into a POST
			urlConnection.setDoOutput(false);
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			urlConnection.connect();
			BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line breaks and none are put back, so the cached XML becomes one
			// line; for example "<a>\n<b/>" is stored as "<a><b/>".
			while ((line = rd.readLine()) != null)
			  {
			  sb.append(line);
			  }
			// FileWriter overwrites the empty file that getStationsList created before calling
			// this method.
			BufferedWriter bout=new BufferedWriter(new FileWriter(cacheFile));
			try {
				bout.write(sb.toString());
			} finally {
				bout.close();
			}
			Log.e("URLRADIOSTATIONS :downloadStations():",
					  "********************DOWNLOADED STATIONS");
			return true;
				 
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection!=null) {
				urlConnection.disconnect();
			}
		}
		return false;
	}
	
	
	/**
	 * The download runs only when cacheFile does not exist; an existing cache is parsed as it is.
	 * Returns null if the download or the parse fails.
	 */
	public RadioStation[] getStationsList(String radioUrl,File cacheFile) {
		if(cacheFile.exists()==false){
			try {
				cacheFile.createNewFile();
				// The file is registered for deletion when the JVM exits.
				cacheFile.deleteOnExit();
				boolean download=downloadStationsList(radioUrl,cacheFile);
				if(download==false){
					// Removing the empty file makes the existence check fail again, so the next
					// call retries the download.
					cacheFile.delete();
					return null;
				}
			}	catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		try {
			
			
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// The cached list comes from the network, so external entities are not resolved
			try {
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// Used when the parser rejects either feature: entity references are then left
				// unexpanded.
				docBuilderFactory.setExpandEntityReferences(false);
			}
			DocumentBuilder docBuilder =docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse (cacheFile);
			doc.getDocumentElement().normalize();
			NodeList stationNodes = doc.getElementsByTagName("RadioStation");
			// Only a size placeholder; the array is replaced further down by the vector's
			// contents.
			radioStation =new RadioStation[stationNodes.getLength()];
			radioStations.clear();
			for(int s=0; s<stationNodes.getLength() ; s++){
				Node stationNode = stationNodes.item(s);
				NamedNodeMap attributes=stationNode.getAttributes();
				// getNamedItem returns null for a missing attribute, so a station without Name,
				// URL, Country, Category or Bitrate throws, and so does a Bitrate that is not an
				// integer; the catch below then discards the whole list.
				String name=attributes.getNamedItem("Name").getNodeValue();
				String url=attributes.getNamedItem("URL").getNodeValue();
				String country=attributes.getNamedItem("Country").getNodeValue();
				String category=attributes.getNamedItem("Category").getNodeValue();
				int bitrate=Integer.parseInt(attributes.getNamedItem("Bitrate").getNodeValue());
				RadioStation rs=new RadioStation();
				rs.setName(name);
				rs.setCountry(country);
				rs.setCategory(category);
				rs.setURL(url);
				rs.setBitrate(bitrate);
				// radioStations is an instance field, cleared above, so only this list's
				// stations are in it.
				radioStations.add(rs);
			}
			Log.e("URLRADIOSTATIONS :getStationsList():",
					  "*************************getting stations list");
		}catch (SAXParseException err) {
			err.printStackTrace();
			// The bad file is deleted so the next call downloads it again instead of failing on
			// the same content.
			cacheFile.delete();
			Log.e("URLRADIOSTATIONS:", err.getMessage ());
			Log.e("URLRADIOSTATIONS:", "** Parsing error" + ", line " 
				+err.getLineNumber () + ", uri " + err.getSystemId ());
			
			return null;
		}
		catch(Exception e){
			cacheFile.delete();
			e.printStackTrace();
			return null;
		}
		
		// Stations come back in document order, with no deduplication or sorting, unlike the asset
		// variant.
		radioStation=new RadioStation[radioStations.size()];
		radioStations.toArray(radioStation);
		return radioStation;
	}
	
	
	/**
	 * Orders stations by name with String.compareTo, which is case-sensitive, so "Z" sorts before
	 * "a".
	 */
	class Comparer implements Comparator<RadioStation> {
		@Override
		public int compare(RadioStation obj1,RadioStation obj2) {
			String f1=obj1.getName();
			String f2=obj2.getName();
			return f1.compareTo(f2);
		}
	}

	/**
	 * Bubble sort that works in place and returns the same vector. It repeats passes until one
	 * pass makes no swap. Names that compare equal are never swapped. Example: [b, A, a] becomes
	 * [A, b, a] and then [A, a, b] in the first pass; the second pass finds no swap. An empty or
	 * one-element vector is returned unchanged.
	 */
	public Vector<RadioStation> sortStations(Vector<RadioStation> radioStations){
		boolean swapped;
	    RadioStation temp;
	    swapped=true;
	    while(swapped) {
	         swapped = false;
	         for(int i=0;i<radioStations.size()-1;i++) {
	         if((radioStations.elementAt(i).getName().compareTo(radioStations.elementAt(i+1).getName()) > 0)) {
	                swapped = true;
	                temp =radioStations.elementAt(i);
	                radioStations.setElementAt(radioStations.elementAt(i+1),i);
	                radioStations.setElementAt(temp,i+1);
	         }
	    }
	   }
	    return radioStations;
	}
	
	
	
	/**
	 * Keeps an element only if no later element has the same name when case is ignored, so the
	 * last occurrence wins and the survivors keep their order. Example: [Rock, jazz, ROCK] gives
	 * [jazz, ROCK]. Every pair is compared.
	 */
	public static Vector<RadioStation> removeDuplicates(Vector<RadioStation> s) {
	    Vector<RadioStation> v = new Vector<RadioStation>();
	    
	    
	    for (int i = 0; i < s.size(); i++) {
	        
	        // Assume no duplicates.
	        boolean duplicates = false;

	        // Check for duplicates.
	        for (int j = i + 1; j < s.size(); j++) {
	            if (s.elementAt(i).getName().equalsIgnoreCase(s.elementAt(j).getName())) {
	                duplicates = true;
	            }
	        }

	        // If no duplicates exist, add to vector.
	        if (!duplicates) {
	            v.addElement(s.elementAt(i));
	        }
	    }

	    // Return vectors without duplicates.
	    return v;
	}
	
	
	
	/**
	 * radioUrl is a path inside the app's assets, opened through AssetManager rather than over the
	 * network.
	 */
	public RadioStation[] getStationsList(Context context,String radioUrl) {
		try {
			
			
			AssetManager mngr=context.getAssets();
			InputStream in=mngr.open(radioUrl);
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = rd.readLine()) != null)
			  {
			  sb.append(line);
			  }
			rd.close();
			sb.append("\n");
			
			// The lines are joined without breaks, as in the download path, and then parsed with
			// load.
			Document doc=load(sb.toString());
			doc.getDocumentElement().normalize();
			NodeList stationNodes = doc.getElementsByTagName("RadioStation");
			radioStation =new RadioStation[stationNodes.getLength()];
			radioStations.clear();
			for(int s=0; s<stationNodes.getLength() ; s++){
				Node stationNode = stationNodes.item(s);
				NamedNodeMap attributes=stationNode.getAttributes();
				String name=attributes.getNamedItem("Name").getNodeValue();
				String url=attributes.getNamedItem("URL").getNodeValue();
				
				String country=attributes.getNamedItem("Country").getNodeValue();
				String category=attributes.getNamedItem("Category").getNodeValue();
				int bitrate=Integer.parseInt(attributes.getNamedItem("Bitrate").getNodeValue());
				RadioStation rs=new RadioStation();
				rs.setName(name);
				
				rs.setCountry(country);
				rs.setCategory(category);
				
				rs.setURL(url);
				rs.setBitrate(bitrate);
				
				radioStations.add(rs);
				
			}
			
		}catch (SAXParseException err) {
			err.printStackTrace();
			return null;
		}
		catch(Exception e){
				e.printStackTrace();
				return null;
		}
		
		
		// Deduplication runs before sorting, so the kept copy, the last one in the file, decides
		// the URL and bitrate of that name.
		radioStations=removeDuplicates(radioStations);
		radioStations=sortStations(radioStations);
		radioStation=new RadioStation[radioStations.size()];
		radioStations.toArray(radioStation);
		
		return radioStation;
	}
	
}
