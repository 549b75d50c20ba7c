/*
 * Stand-in for the Android host's SAX parser factory, for runs on the JVM (Robolectric). On Android
 * a parser from SAXParserFactory.newInstance() processes namespaces unless told otherwise, so
 * handlers get each element's local name; the JVM's does not. This factory hands on to the JVM's
 * parser with Android's default. stubs/host/META-INF/services names it for the test class path.
 */
package standin.host;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class AndroidSAXParserFactory extends SAXParserFactory {

	private final Map<String, Boolean> features = new HashMap<String, Boolean>();

	public AndroidSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();
		jvm.setNamespaceAware(isNamespaceAware());
		jvm.setValidating(isValidating());
		for (Map.Entry<String, Boolean> feature : features.entrySet()) {
			jvm.setFeature(feature.getKey(), feature.getValue());
		}
		return jvm.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) {
		features.put(name, value);
	}

	@Override
	public boolean getFeature(String name) {
		return Boolean.TRUE.equals(features.get(name));
	}
}
