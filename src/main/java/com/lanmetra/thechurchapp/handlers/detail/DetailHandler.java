/*
 * Holds the data for a detail screen (images, titles, body text, grouped navigation buttons and
 * sharing data) in fields that Gson fills from JSON wherever they carry Expose. sharingData is
 * read from the "actionSheet" key but is not written back out. Button groups are created on the
 * first add, and the getters and has-checks treat a missing group list as having no buttons
 * instead of failing. clearData resets the content fields, putting a fresh empty SharingData in
 * place of the old one rather than null. getTitle prefers the superclass title and falls back to
 * this detail's own title.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.util.List;

public class DetailHandler extends FragmentCompatNavigationHandler
{
  @Expose
  public ImageSet images;
  
  @Expose
  public String appTitle;

  @Expose
  public String title;
  
  @Expose
  public String subtitle;
  
  @Expose
  @SerializedName("body")
  public String description;
  
  @Expose
  public ItemGroupList itemGroups;
  
  /**
   * The constructor and clearData both put an empty SharingData here, but the field can still be
   * replaced during deserialization, so hasActionSheetData keeps its null check.
   */
  @Expose(serialize=false)
  @SerializedName("actionSheet")
  public SharingData sharingData = null;
  
  protected HandlerFragment fragment = null;
  
  public DetailHandler()
  {
    sharingData = new SharingData();
  }
  
  public void addButtonItem(int group, NavigationItem item)
  {
    if (itemGroups == null)
    {
      itemGroups = new ItemGroupList();
    }
    itemGroups.addItem(group, item);
  }
  
  public void addButtonItem(int group, int index, NavigationItem item)
  {
    if (itemGroups == null)
    {
      itemGroups = new ItemGroupList();
    }
    itemGroups.addItem(group, index, item);
  }
  
  @Override
  public void clearData()
  {
    super.clearData();
    appTitle = null;
    title = null;
    subtitle = null;
    description = null;
    itemGroups = null;
    images = null;
    sharingData = new SharingData();
  }
  
  /**
   * Returns null, not an empty list, while no button has been added to any group.
   */
  public List<NavigationItem> getButtons(int group)
  {
    if (itemGroups != null)
    {
      return itemGroups.getItems(group);
    }
    return null;
  }
  
  public String getHeaderTitle()
  {
    if (header != null)
    {
      return header.title;
    }
    return null;
  }
  
  @Override
  public String getTitle()
  {
    String handlerTitle = super.getTitle();
    if (StringUtils.isNotEmpty(handlerTitle))
    {
      return handlerTitle;
    }
    return title;
  }

  public boolean hasActionSheetData()
  {
    return sharingData != null && sharingData.hasData();
  }
  
  public boolean hasButtons()
  {
    return (itemGroups != null && itemGroups.hasItems());
  }
  
  public boolean hasButtons(int group)
  {
    return (itemGroups != null && itemGroups.hasItems(group));
  }
}
