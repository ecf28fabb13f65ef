/*
 * Holds two fixed integer tables of five and three entries, exposed as public static arrays.
 */
package icons;

public final class IconIds
{
    public final static int[] icons5 = new int[]{
            2130837512,
            2130837513,
            2130837514,
            2130837515,
            2130837516};

    public final static int[] icons3 = new int[]{
            2130837504,
            2130837505,
            2130837506};

}
