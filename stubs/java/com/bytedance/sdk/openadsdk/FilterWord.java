// Stand-in for the ByteDance/Pangle ad SDK class FilterWord (a dislike reason of an ad): not the vendor's code.
package com.bytedance.sdk.openadsdk;

public class FilterWord {

    private final String id;
    private final String name;

    public FilterWord(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
