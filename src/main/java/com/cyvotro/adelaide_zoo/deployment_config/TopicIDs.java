/*
 * Constants only: four trail request names and the topic IDs, where topicIDs holds the five single
 * IDs declared below.
 */
package com.cyvotro.adelaide_zoo.deployment_config;

public class TopicIDs {
	public static final String TRAIL_1_REQUEST = "General Trail";
	/**
	 * This and the next name equal the strings OfflineHelpers uses as its trail 2 and trail 3
	 * activation keys.
	 */
	public static final String TRAIL_2_REQUEST = "Threatened Species";
	public static final String TRAIL_3_REQUEST = "Career Trail";
	public static final String TRAIL_4_REQUEST = "General Trail Chinese";
	
	/*
	 * Topic IDs to request.
	 */
	public static final int[] topicIDs = {2,3,8,4,11};
	
	/*
	 * Individual topic IDs contained in the array above.
	 */
	public static final int TOPIC_ID_ABOUT = 2;
	public static final int TOPIC_ID_VISITOR_INFO = 3;
	public static final int TOPIC_ID_EXPERIENCES = 8;
	public static final int TOPIC_ID_WHATS_ON = 4;
	public static final int TOPIC_ID_FOOD = 11;
}
