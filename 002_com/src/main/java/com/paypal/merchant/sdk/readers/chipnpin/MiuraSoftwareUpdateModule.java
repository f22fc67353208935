/*
 * Holds one reader software-update module read from JSON: its name, version, estimated install
 * duration and download URLs, grouped into SubComponent objects. A module's own "urls" become one
 * unnamed SubComponent; otherwise each "subcomponents" entry becomes its own SubComponent.
 * getModuleUpdateUrls flattens all component URLs into one list. Download progress is kept in the
 * same object through addToFileUrlMap, which maps each fetched URL to its File, and
 * addToTotalSize, so getDownloadedFilesCount can be compared against getUpdateFilesCount.
 */
package com.paypal.merchant.sdk.readers.chipnpin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to keep track of Miura module update information
 */
public class MiuraSoftwareUpdateModule {
  private final String mNameTag = "name";
  private final String mVersionTag = "version";
  private final String mUrlsTag = "urls";
  private final String mSubComponentsTag = "subcomponents";
  private final String mTimeEstimateToInstallTag = "estimatedDuration";
  private String mModuleName;
  private String mVersion;
  private ArrayList<String> mFileUrls;
  private HashMap<String, File> mFileUrlMap;
  private int mTotalSizeInBytes;
  private ArrayList<SubComponent> mComponents;
  private int mTimeEstimateToInstall;

  /**
   * Missing keys give an empty name or version and a zero duration through the opt getters. A
   * JSONException, such as a non-object subcomponent entry, is swallowed, keeping any components
   * added before it.
   */
  public MiuraSoftwareUpdateModule(JSONObject moduleAsJson) {
    JSONArray urls = null;
    JSONArray subcomponents = null;
    mComponents = new ArrayList<SubComponent>();
    try {
      mModuleName = moduleAsJson.optString(mNameTag);
      mVersion = moduleAsJson.optString(mVersionTag);
      mTimeEstimateToInstall = moduleAsJson.optInt(mTimeEstimateToInstallTag);

      urls = moduleAsJson.optJSONArray(mUrlsTag);

      // subcomponents are only looked at when the module has no urls of its own
      if (null == urls) {
        subcomponents = moduleAsJson.optJSONArray(mSubComponentsTag);
      }

      if (null == urls && null != subcomponents) {
        // one SubComponent per subcomponent entry
        for (int i = 0; i < subcomponents.length(); i++) {
          mComponents.add(new SubComponent(subcomponents.getJSONObject(i)));
        }
      } else if (null != urls) {
        // add to mFileUrls
        mFileUrls = new ArrayList<String>();
        for (int j = 0; j < urls.length(); j++) {
          mFileUrls.add(urls.get(j).toString());
        }
        // Wraps the top-level URLs with a null name and version, so isNamed returns false for this
        // component.
        mComponents.add(new SubComponent(null, null, mFileUrls));
      }
    } catch (JSONException e) {
    }
  }

  /**
   * Leaves mComponents null, so getSubComponents returns null and getModuleUpdateUrls falls back
   * to mFileUrls.
   */
  public MiuraSoftwareUpdateModule(String name, String version, ArrayList<String> fileUrls) {
    this.mModuleName = name;
    this.mVersion = version;
    this.mFileUrls = fileUrls;

  }

  public String getName() {
    return this.mModuleName;
  }

  public String getVersion() {
    return this.mVersion;
  }

  public int getTimeEstimateToInstall() {
    return this.mTimeEstimateToInstall;
  }

  /**
   * Always returns a new list. With components, it concatenates their URLs in order, so components
   * holding 2 and 1 URLs give 3 entries; a JSON module with neither key gives an empty list.
   */
  public ArrayList<String> getModuleUpdateUrls() {
    ArrayList<String> allUrls = new ArrayList<String>();
    if (null == mComponents) {
      return null == mFileUrls ? allUrls : new ArrayList<String>(mFileUrls);
    }
    for (int i = 0; i < mComponents.size(); i++) {
      // Every SubComponent built by this class's constructors holds a non-null list here.
      ArrayList<String> tmp = mComponents.get(i).mFileUrls;
      for (int j = 0; j < tmp.size(); j++) {
        allUrls.add(tmp.get(j));
      }
    }
    return allUrls;
  }

  public int getUpdateFilesCount() {
    ArrayList<String> allUrls = getModuleUpdateUrls();
    return allUrls.size();
  }

  /**
   * Stays zero until the first addToFileUrlMap. Adding the same url twice replaces its entry, so
   * it counts once.
   */
  public int getDownloadedFilesCount() {
    int ret = 0;
    if (null != mFileUrlMap) {
      ret = mFileUrlMap.size();
    }
    return ret;
  }

  /**
   * Takes the text after the last "/": "a/b/fw.bin" gives "fw.bin", and a string without "/" is
   * returned whole. Trailing empty segments are dropped by split, so "a/b/" gives "b".
   */
  public String getFileName(String url) {
    String[] segments = url.split("/");
    String path = segments[segments.length - 1];
    return path;
  }

  public int getTotalSize() {
    return this.mTotalSizeInBytes;
  }

  /**
   * Keeps a running total in an int, which wraps past Integer.MAX_VALUE.
   */
  public void addToTotalSize(int bytesSoFar) {
    this.mTotalSizeInBytes += bytesSoFar;
  }

  public void addToFileUrlMap(String url, File file) {
    if (null == mFileUrlMap) {
      mFileUrlMap = new HashMap<String, File>();
    }
    mFileUrlMap.put(url, file);
  }

  /**
   * Returns the field itself, which is null until the first addToFileUrlMap.
   */
  public HashMap<String,File> getFileUrlMap(){
    return this.mFileUrlMap;
  }
  public ArrayList<SubComponent> getSubComponents() {
    return this.mComponents;
  }

  /**
   * Being an inner class, it reads the outer class's tag fields and needs an enclosing module
   * instance to be created.
   */
  public class SubComponent {
    private String mName;
    private String mVersion;
    private ArrayList<String> mFileUrls;

    public SubComponent(String name, String version, ArrayList<String> fileUrls) {
      this.mFileUrls = fileUrls;
      this.mName = name;
      this.mVersion = version;
    }

    public SubComponent(JSONObject subComponentAsJson) {
      this.mFileUrls = extractUrlsFromSubcomponents(subComponentAsJson);
      this.mName = subComponentAsJson.optString(mNameTag);
      this.mVersion = subComponentAsJson.optString(mVersionTag);

    }

    public String getName() {
      return mName;
    }

    public String getVersion() {
      return mVersion;
    }

    /**
     * JSON-built subcomponents are always named, since optString yields "" rather than null for a
     * missing name.
     */
    public boolean isNamed() {
      return mName != null;
    }

    /**
     * A missing or non-array "urls" value yields an empty list. A JSONException keeps the URLs
     * read before it.
     */
    private ArrayList<String> extractUrlsFromSubcomponents(JSONObject subComponentAsJson) {
      ArrayList<String> fileUrls = new ArrayList<String>();
      JSONArray urls = null;
      try {
        urls = subComponentAsJson.optJSONArray(mUrlsTag);
        for (int i = 0; null != urls && i < urls.length(); i++) {
          fileUrls.add(urls.get(i).toString());
        }
      } catch (JSONException e) {
      }

      return fileUrls;
    }
  }
}
