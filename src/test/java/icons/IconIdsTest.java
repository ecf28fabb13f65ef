package icons;

import static org.junit.Assert.assertArrayEquals;

import com.DorteNex.cloud.R;

import org.junit.Test;

/**
 * IconIds holds raw attr ids as literals; they must match the attrs that res-ids.txt pins, so a new
 * resource type or attr cannot shift them unseen.
 */
public class IconIdsTest
{
    @Test
    public void gridAttrsMatchIcons3()
    {
        assertArrayEquals(new int[]{R.attr.gridDivider, R.attr.gridSpacing, R.attr.gridShowDivider},
                IconIds.icons3);
    }

    @Test
    public void buttonAttrsMatchIcons5()
    {
        assertArrayEquals(new int[]{R.attr.itemCode, R.attr.buttonState, R.attr.buttonIcon, R.attr.tintIcon,
                R.attr.drawIcon}, IconIds.icons5);
    }
}
