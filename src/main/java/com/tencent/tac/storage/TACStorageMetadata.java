/*
 * A value object with seven optional header strings and a map from custom metadata names to value
 * lists, filled only through Builder. The Builder writes straight into the one instance that
 * build() returns, so setters called after build still change it, and repeated build calls return
 * the same object.
 */
package com.tencent.tac.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The headers an upload sends with the object.
public class TACStorageMetadata {

    /**
     * These fields stay null unless their setter was called.
     */
    private String cacheControl;
    private String contentDisposition;
    private String contentEncoding;
    private String contentLanguage;
    private String contentMD5;
    private String expect;
    private String expires;
    /**
     * The LinkedHashMap keeps names in the order they were first added; each name holds every
     * value added for it, duplicates included.
     */
    private final Map<String, List<String>> customMetadata = new LinkedHashMap<>();

    public String getCacheControl() {
        return cacheControl;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public String getContentLanguage() {
        return contentLanguage;
    }

    public String getContentMD5() {
        return contentMD5;
    }

    public String getExpect() {
        return expect;
    }

    public String getExpires() {
        return expires;
    }

    /**
     * Returns the live map, so changes made to it change this metadata.
     */
    public Map<String, List<String>> getCustomMetadata() {
        return customMetadata;
    }

    public static class Builder {

        private final TACStorageMetadata metadata = new TACStorageMetadata();

        public Builder setCacheControl(String cacheControl) {
            metadata.cacheControl = cacheControl;
            return this;
        }

        public Builder setContentDisposition(String contentDisposition) {
            metadata.contentDisposition = contentDisposition;
            return this;
        }

        public Builder setContentEncoding(String contentEncoding) {
            metadata.contentEncoding = contentEncoding;
            return this;
        }

        public Builder setContentLanguage(String contentLanguage) {
            metadata.contentLanguage = contentLanguage;
            return this;
        }

        public Builder setContentMD5(String contentMD5) {
            metadata.contentMD5 = contentMD5;
            return this;
        }

        public Builder setExpect(String expect) {
            metadata.expect = expect;
            return this;
        }

        public Builder setExpires(String expires) {
            metadata.expires = expires;
            return this;
        }

        public Builder addCustomMetadata(String name, String value) {
            // Example: adding x-cos-meta-a with 1 and then with 2 leaves one entry whose list is
            // [1, 2].
            metadata.customMetadata.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            return this;
        }

        public TACStorageMetadata build() {
            return metadata;
        }
    }
}
