package com.cyvotro.adelaide_zoo.helpers;

import java.util.HashMap;

/**
 * Interface for classes that can load a pinboard.
 */
public interface LoadPinboardInterface {

    /**
     * Loads a pinboard.
     * @param requestType The request type
     * @param data Data needed for the request
     */
    void loadPinboard(String requestType, HashMap<String, Object> data);
}
