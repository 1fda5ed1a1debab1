/*
 * Public mutable texts for the rating dialog's title, message and two buttons.
 */
package lib.rating.prompt;

/**
 * 评分弹窗的文案
 */
public class RateConfig {
    public String title = "给Cozyou评分";
    public String message = "去应用市场给我们一个好评吧";
    public String rateText = "去评分";
    public String laterText = "以后再说";
}
