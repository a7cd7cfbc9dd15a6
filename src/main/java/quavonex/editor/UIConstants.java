/*
 * Layout sizes derived from a base of 20: EXT is 25, LIST_WIDTH_SHORT 45, LIST_WIDTH 120,
 * LIST_WIDTH_3X 260, LIST_WIDTH_6X 440, EXT_LIST_WIDTH 145 and LIST_HEIGHT 200.
 */
package quavonex.editor;

public class UIConstants
{
    private static final int BASE_WIDTH = 20;
    
    public static final int EXT = BASE_WIDTH + 5;
    
    public static final int LIST_WIDTH_SHORT = 2*BASE_WIDTH + 5;
    
    public static final int LIST_WIDTH = 6*BASE_WIDTH;
    
    public static final int LIST_WIDTH_3X = 13*BASE_WIDTH;
    
    public static final int LIST_WIDTH_6X = 22*BASE_WIDTH;
    
    public static final int EXT_LIST_WIDTH = 7*BASE_WIDTH + 5;
    
    public static final int LIST_HEIGHT = 10*BASE_WIDTH;
    
    /**
     * Private constructor, since the class only holds constants.
     */
    private UIConstants() { }
}
