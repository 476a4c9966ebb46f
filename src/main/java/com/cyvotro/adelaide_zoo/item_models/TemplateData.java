/*
 * Turns a property-list array of field descriptors into one set of named text and flag values for
 * display. The constructor walks every dictionary in the array and reads its "meaning" key to
 * choose a field. It then copies that dictionary's "value" key, or its "valueId" or "isHtml" key,
 * into the field. After construction the object only offers getters. Fields whose meaning never
 * appears keep their defaults: empty strings, 0 for the ints and false for the flags. Four
 * long-text fields have a matching HTML flag, and when that flag is false their carriage returns
 * are rewritten as HTML line breaks.
 */
package com.cyvotro.adelaide_zoo.item_models;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.Serializable;

/**
 * Implements Serializable so built instances can be stored with Java object serialization; all of
 * its fields are Strings, ints or booleans.
 */
public class TemplateData implements Serializable {

    private String title = "";
    private String heading = "";
    private String summary = "";

    private String details = "";
    /**
     * True when the entry's "isHtml" text parsed as true; when false, details has already had its
     * carriage returns replaced by <br/> in the constructor. The other three IsHtml flags below
     * follow the same pairing.
     */
    private boolean detailsIsHtml;

    private String inTheWild = "";
    private boolean inTheWildIsHtml;

    private String conservationMessage = "";
    private boolean conservationMessageIsHtml;

    private String inquiryQuestion = "";
    private boolean inquiryQuestionIsHtml;

    // Fauna
    private int callToAction = 0;
    private String scientificName = "";
    private String conservationStatusValue = "";
    /**
     * Parsed from the entry's "valueId" rather than "value", so it holds a numeric code next to
     * the conservation status text; stays 0 when no conservation_status entry is present.
     */
    private int conservationStatusValueId;
    private String genus = "";
    private String species = "";
    private String diet = "";
    private String habitat = "";
    private String breeding = "";
    private String threats = "";
    /**
     * Filled only by a meaning spelt exactly "Diurnal", capital D included; the match is
     * case-sensitive, so "diurnal" is ignored.
     */
    private String Diurnal = "";

    //Science Research Challenges
    private String photoChallengeText = "";
    private String videoChallengeText = "";
    private String audioChallengeText = "";
    private String textChallengeText = "";

    private String commonName = "";
    private String factFile = "";
    private String credit = "";
    /**
     * Becomes true only for an entry whose value is exactly "Yes"; any other text, including
     * "yes", "YES" or "Yes ", leaves it false.
     */
    private boolean aboriginalSignificance = false;

    /**
     * Expects each element to be an NSDictionary with a "meaning" key; an element of another type
     * makes the cast throw ClassCastException and construction fails. Entries with an unrecognised
     * meaning are skipped, and if two entries share a meaning the later one wins because each
     * assignment overwrites.
     */
    public TemplateData(NSArray nsArrayLookTypes) {

        // Counts from 1 and reads index i - 1, so every element from 0 to count - 1 is visited
        // once, in array order; an empty array leaves every field at its default.
        for (int i = 1; i <= nsArrayLookTypes.count(); i++) {

            // Each branch converts the "meaning" lookup with String.valueOf, so a null result
            // becomes the text "null" and matches no branch; the first matching branch wins and
            // the rest are skipped.
            if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("title")) {
                this.title = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("heading")) {
                this.heading = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("summary")) {
                this.summary = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).contains("ommon")) {
                this.commonName = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("scientific_name")) {
                this.scientificName = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("conservation_status")) {
                this.conservationStatusValue = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
                // Integer.parseInt on valueId means a missing or non-numeric valueId throws
                // NumberFormatException out of the constructor; the status text on the line above
                // is already stored by then.
                this.conservationStatusValueId = Integer.parseInt(String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("valueId")));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("call_to_action")) {
                // Only valueId is read for call_to_action and its text value is ignored; as with
                // conservation_status, non-numeric input throws NumberFormatException.
                this.callToAction = Integer.parseInt(String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("valueId")));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("genus")) {
                this.genus = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("species")) {
                this.species = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("diet")) {
                this.diet = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("habitat")) {
                this.habitat = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("breeding")) {
                this.breeding = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("threats")) {
                this.threats = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("Diurnal")) {
                this.Diurnal = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("details")) {
                this.details = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
                // Boolean.parseBoolean yields true only for "true" in any letter case; anything
                // else, including a missing key that becomes "null", counts as plain text.
                this.detailsIsHtml = Boolean.parseBoolean(String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("isHtml")));
                // If the html is false i.e. plain text, then add to html line breaks
                if (detailsIsHtml) {
                    this.detailsIsHtml = true;
                } else {
                    // replaceAll treats "\r" as a pattern matching each carriage return, so
                    // "Eats\rSleeps" becomes "Eats<br/>Sleeps" and "A\r\nB" becomes "A<br/>\nB"; a
                    // lone "\n" is left as is.
                    this.details = this.details.replaceAll("\r", "<br/>");
                    this.detailsIsHtml = false;
                }
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("in_the_wild")) {
                // The in_the_wild, conservation_message and inquiry_question branches repeat the
                // details handling, each with its own IsHtml flag and the same carriage-return
                // conversion.
                this.inTheWild = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
                this.inTheWildIsHtml = Boolean.parseBoolean(String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("isHtml")));
                // If the html is false i.e. plain text, then add to html line breaks
                if (inTheWildIsHtml) {
                    this.inTheWildIsHtml = true;
                } else {
                    this.inTheWild = this.inTheWild.replaceAll("\r", "<br/>");
                    this.inTheWildIsHtml = false;
                }
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("conservation_message")) {
                this.conservationMessage = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
                this.conservationMessageIsHtml = Boolean.parseBoolean(String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("isHtml")));
                // If the html is false i.e. plain text, then add to html line breaks
                if (conservationMessageIsHtml) {
                    this.conservationMessageIsHtml = true;
                } else {
                    this.conservationMessage = this.conservationMessage.replaceAll("\r", "<br/>");
                    this.conservationMessageIsHtml = false;
                }
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("inquiry_question")) {
                this.inquiryQuestion = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
                this.inquiryQuestionIsHtml = Boolean.parseBoolean(String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("isHtml")));
                // If the html is false i.e. plain text, then add to html line breaks
                if (inquiryQuestionIsHtml) {
                    this.inquiryQuestionIsHtml = true;
                } else {
                    this.inquiryQuestion = this.inquiryQuestion.replaceAll("\r", "<br/>");
                    this.inquiryQuestionIsHtml = false;
                }
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("sr_photos")) {
                // The four sr_ meanings store their text verbatim, with no carriage-return
                // conversion and no HTML flag.
                this.photoChallengeText = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("sr_video")) {
                this.videoChallengeText = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("sr_audio")) {
                this.audioChallengeText = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("sr_text")) {
                this.textChallengeText = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("factfile")) {
                // Matched as "factfile" with no underscore, unlike most multi-word meanings here.
                this.factFile = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("credit")) {
                this.credit = String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value"));
            } else if (String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("meaning")).equals("aboriginal_significance")) {
                if(String.valueOf(((NSDictionary) nsArrayLookTypes.objectAtIndex(i - 1)).objectForKey("value")).contentEquals("Yes")){
                    this.aboriginalSignificance = true;
                } else {
                    this.aboriginalSignificance = false;
                }
            }


        }
    }

    public String getTitle() {
        return title;
    }

    public String getHeading() {
        return heading;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetails() {
        return details;
    }

    /**
     * When this is false, getDetails already contains <br/> tags in place of carriage returns, so
     * both cases can be rendered as HTML.
     */
    public boolean isDetailsIsHtml() {
        return detailsIsHtml;
    }

    public String getInTheWild() {
        return inTheWild;
    }

    public boolean isInTheWildIsHtml() {
        return inTheWildIsHtml;
    }

    public String getConservationMessage() {
        return conservationMessage;
    }

    public boolean isConservationMessageIsHtml() {
        return conservationMessageIsHtml;
    }

    public String getInquiryQuestion() {
        return inquiryQuestion;
    }

    public boolean isInquiryQuestionIsHtml() {
        return inquiryQuestionIsHtml;
    }

    public String getScientificName() {
        return scientificName;
    }

    public String getConservationStatusValue() {
        return conservationStatusValue;
    }

    /**
     * Returns 0 when no conservation_status entry was present, so an absent entry cannot be told
     * apart from a real id of 0.
     */
    public int getConservationStatusValueId() {
        return conservationStatusValueId;
    }

    /**
     * Numeric code taken from the call_to_action entry's valueId; 0 by default.
     */
    public int getCallToAction() {
        return callToAction;
    }

    public String getGenus() {
        return genus;
    }

    public String getSpecies() {
        return species;
    }

    public String getDiet() {
        return diet;
    }

    public String getHabitat() {
        return habitat;
    }

    public String getBreeding() {
        return breeding;
    }

    public String getThreats() {
        return threats;
    }

    public String getDiurnal() {
        return Diurnal;
    }

    public String getPhotoChallengeText() {
        return photoChallengeText;
    }

    public String getVideoChallengeText() {
        return videoChallengeText;
    }

    public String getAudioChallengeText() {
        return audioChallengeText;
    }

    public String getTextChallengeText() {
        return textChallengeText;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getFactFile() {
        return factFile;
    }

    public String getCredit() {
        return credit;
    }

    public boolean isAboriginalSignificance() {
        return aboriginalSignificance;
    }
}
