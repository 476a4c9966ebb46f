package com.cyvotro.adelaide_zoo.helpers;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of a plist document's root dict as Java values (integers as Long). It stays empty
 * when the input is not a plist dict, such as an error string.
 */
public class XMLPropertyListConfiguration {

    public HashMap<String, Object> mPlistHashMap = new HashMap<String, Object>();

    public XMLPropertyListConfiguration(InputStream inputStream) {
        try {
            NSObject root = XMLPropertyListParser.parse(inputStream);
            if (root instanceof NSDictionary) {
                for (Map.Entry<String, NSObject> entry : ((NSDictionary) root).entrySet()) {
                    NSObject value = entry.getValue();
                    boolean integer = value instanceof NSNumber && ((NSNumber) value).type() == NSNumber.INTEGER;
                    mPlistHashMap.put(entry.getKey(), integer ? (Object) ((NSNumber) value).longValue() : value.toJavaObject());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
