package com.DorteNex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Holds the pages of a screen side by side and shows one of them at a time. All pages stay
 * instantiated as children, so views of a hidden page can still be found through the pager.
 */
final class PagerHost extends FrameLayout
{
  private PagerAdapter adapter = null;
  private final ArrayList<Object> items = new ArrayList<Object>();
  private int currentItem = 0;

  abstract static class PagerAdapter
  {
    abstract int getCount();

    // Builds the page for the position, adds its view to the container and returns the page.
    abstract Object instantiateItem( ViewGroup container, int position );

    // Removes the page's view from the container and releases the page.
    abstract void destroyItem( ViewGroup container, int position, Object object );

    abstract boolean isViewFromObject( View view, Object object );
  }

  PagerHost( Context context )
  {
    super( context );
  }

  /**
   * The pages of the previous adapter are destroyed first; a null adapter leaves the pager empty.
   * Every page of the new adapter is instantiated and the pager starts on page 0.
   */
  void setAdapter( PagerAdapter adapter )
  {
    if( this.adapter != null )
    {
      for( int x=0; x<items.size(); x++ )
      {
        // A page that failed to build was returned as null and has nothing to destroy.
        if( items.get(x) != null )
          this.adapter.destroyItem( this, x, items.get(x) );
      }
    }
    items.clear();
    currentItem = 0;
    this.adapter = adapter;
    if( adapter != null )
    {
      for( int x=0; x<adapter.getCount(); x++ )
        items.add( adapter.instantiateItem( this, x ) );
    }
    showCurrent();
  }

  // Positions outside the pages are brought to the nearest page.
  void setCurrentItem( int item )
  {
    currentItem = Math.max( 0, Math.min( item, items.size()-1 ) );
    showCurrent();
  }

  int getCurrentItem()
    { return currentItem; }

  private void showCurrent()
  {
    Object current = (currentItem < items.size()) ? items.get(currentItem) : null;
    for( int x=0; x<getChildCount(); x++ )
    {
      View child = getChildAt( x );
      boolean shown = current != null && adapter.isViewFromObject( child, current );
      child.setVisibility( shown ? View.VISIBLE : View.INVISIBLE );
    }
  }
}
