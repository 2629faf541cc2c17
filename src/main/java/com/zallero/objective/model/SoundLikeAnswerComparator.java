/*
 * Compares answers by how they sound: both values are phonetically encoded, then the encoded
 * strings are compared by the StringComparator parent. The suffix found in the field name picks
 * the encoder. A null name uses Soundex, while a name with no known suffix is treated as a
 * mismatch.
 */
package com.zallero.objective.model;

import java.util.Map;

import org.apache.commons.codec.language.DoubleMetaphone;
import org.apache.commons.codec.language.Metaphone;
import org.apache.commons.codec.language.RefinedSoundex;
import org.apache.commons.codec.language.Soundex;

public class SoundLikeAnswerComparator extends StringComparator {
    /**
     * Each suffix starts with an underscore that the others lack at that position, so a name
     * matches only one of them and the order of the checks does not matter.
     */
    public static final String SOUNDEX_SUFFIX = "_sndx_";
    public static final String REFINED_SOUNDEX_SUFFIX = "_rsndx_";
    public static final String DOUBLE_METAPHONE_SUFFIX = "_dsndx_";
    public static final String METAPHONE_SUFFIX = "_msndx_";

    public SoundLikeAnswerComparator() {

    }

    /**
     * No properties are read, so comparison depends only on the field name.
     */
    @Override
    public void initialize(Map<String, Object> properties) {
        // It is stub
    }

    @Override
    public int compare(String inputFormFieldName, String inputFormFieldValue1, String inputFormFieldValue2) {
        // A null field name falls back to plain Soundex and passes null on to the parent.
        if (inputFormFieldName == null) {
            Soundex s = new Soundex();
            String encodedValue1 = s.encode(inputFormFieldValue1);
            String encodedValue2 = s.encode(inputFormFieldValue2);
            return super.compare(null, encodedValue1, encodedValue2);
        } else if (inputFormFieldName.contains(SOUNDEX_SUFFIX)) {
            Soundex s = new Soundex();
            String encodedValue1 = s.encode(inputFormFieldValue1);
            String encodedValue2 = s.encode(inputFormFieldValue2);
            return super.compare(inputFormFieldName, encodedValue1, encodedValue2);
        } else if (inputFormFieldName.contains(REFINED_SOUNDEX_SUFFIX)) {
            RefinedSoundex s = new RefinedSoundex();
            String encodedValue1 = s.encode(inputFormFieldValue1);
            String encodedValue2 = s.encode(inputFormFieldValue2);
            return super.compare(inputFormFieldName, encodedValue1, encodedValue2);
        } else if (inputFormFieldName.contains(DOUBLE_METAPHONE_SUFFIX)) {
            DoubleMetaphone s = new DoubleMetaphone();
            String encodedValue1 = s.encode(inputFormFieldValue1);
            String encodedValue2 = s.encode(inputFormFieldValue2);
            return super.compare(inputFormFieldName, encodedValue1, encodedValue2);
        } else if (inputFormFieldName.contains(METAPHONE_SUFFIX)) {
            Metaphone s = new Metaphone();
            String encodedValue1 = s.encode(inputFormFieldValue1);
            String encodedValue2 = s.encode(inputFormFieldValue2);
            return super.compare(inputFormFieldName, encodedValue1, encodedValue2);
        } else {
            // Returns -1 whatever the two values are, so a field without a phonetic suffix never
            // compares as equal.
            return -1;
        }
    }
}
