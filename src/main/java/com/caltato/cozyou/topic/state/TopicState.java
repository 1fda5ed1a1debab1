/*
 * Holds plain int state codes: INVALID as -1 and one constant for each value from 0 to 14, each
 * named after its own number.
 */
package com.caltato.cozyou.topic.state;

public class TopicState {
    /**
     * INVALID lies outside the 0 to 14 range, so it cannot collide with any other code here.
     */
    public static final int INVALID = -1;
    public static final int STATE_TEN = 10;
    public static final int STATE_ELEVEN = 11;
    public static final int STATE_TWELVE = 12;
    public static final int STATE_THIRTEEN = 13;
    public static final int STATE_FOURTEEN = 14;
    public static final int STATE_THREE = 3;
    public static final int STATE_FOUR = 4;
    public static final int STATE_FIVE = 5;
    public static final int STATE_SIX = 6;
    public static final int STATE_SEVEN = 7;
    public static final int STATE_EIGHT = 8;
    public static final int STATE_NINE = 9;
    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
}
