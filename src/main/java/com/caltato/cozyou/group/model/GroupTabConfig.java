/*
 * Tabs of the group list, each with a display label and an index. GroupTabFragment sends that
 * index as the tab parameter for every tab except HOT, which pages through getHotGroups instead.
 */
package com.caltato.cozyou.group.model;

public enum GroupTabConfig {
    HOT("热门",-2),
    SUBSCRIBE("关注",-1),
    RECENT("最近",0),
    VIDEO("视频",1),
    MUSIC("音乐",2),
    READ("读书",3),
    ERCIYUAN("二次元",4),
    LIFE("生活",5),
    STUDY("考学",6),
    EMOTION("情感",8),
    GAME("游戏",9);

    GroupTabConfig(String name, int index){
        this.name = name;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    private final String name;

    private final int index;

}
