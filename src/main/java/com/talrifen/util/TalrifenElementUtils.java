/*
 * Gives static access to a native scene graph of UI nodes identified by long handles. Node type,
 * bounds, hierarchy, hit testing, scroll and scale queries are native methods. The Java code adds
 * depth-first walks that collect control nodes for accessibility, overloads that fill in default
 * arguments, and a mapping from type codes to readable names. Node types are short bit patterns,
 * and the filter constants are masks tested against them.
 */
package com.talrifen.util;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class TalrifenElementUtils {
  private static final String LOG_TAG = "TalrifenElementUtils";

  public static List<Long> getAccessibilityNodes (long handle) {
    return getAccessibilityNodes(handle, new ArrayList<Long>());
  }

  /**
   * Starts from the main nodes under the root handle, fetched with filter 0, and walks each
   * subtree depth-first in pre-order. Matching handles are appended to the caller's list, which is
   * never cleared. A null list from the native side means there is nothing to add, and the list is
   * returned unchanged.
   */
  public static List<Long> getAccessibilityNodes (long handle, List<Long> nodes) {
    List<Long> tabNodes = getMainNodes(handle, SGNODETYPE_BASE);

    if (tabNodes == null) {
      return nodes;
    }

    for (int i = 0; i < tabNodes.size(); i++) {
      Long tabNode = tabNodes.get(i);

      // A node is kept when its type has bit 0x0001 set: CONTROL 0x1001, FRAME 0x0101,
      // TABLECONTROL 0x3001 and TABLECELL 0x5001 pass. CONTAINER 0x1000 and SCROLLABLECONTAINER
      // 0x1010 fail, but their children are still visited.
      if ((getNodeType(tabNode) & SGNODETYPE_FILTER_CONTROL) == SGNODETYPE_FILTER_CONTROL) {
        nodes.add(tabNode);
      }

      getAccessibilityChildNodes(tabNode, nodes);
    }

    return nodes;
  }

  public static List<Long> getAccessibilityChildNodes(long handle) {
    return getAccessibilityChildNodes(handle, new ArrayList<Long>());
  }

  /**
   * Recurses once per tree level, so stack depth equals subtree depth. The starting handle itself
   * is never added; only descendants that pass the filter are.
   */
  public static List<Long> getAccessibilityChildNodes(long handle, List<Long> nodes) {
    List<Long> childNodes = getChildNodes(handle, SGNODETYPE_BASE);

    if (childNodes == null) {
      return nodes;
    }

    for (int i=0; i < childNodes.size(); i++) {
      Long childNode = childNodes.get(i);

      if ((getNodeType(childNode) & SGNODETYPE_FILTER_CONTROL) == SGNODETYPE_FILTER_CONTROL) {
        nodes.add(childNode);
      }

      getAccessibilityChildNodes(childNode, nodes);
    }

    return nodes;
  }

  /**
   * This overload and the three below it fill the extra native argument with 0 or false:
   * exceptedHandle, opt and incParent respectively.
   */
  public static long hitTest(long rootControlHandle, Point point) {
    return hitTest(rootControlHandle, 0, point);
  }

  public static long hitTestChild(long handle, Point point) {
    return hitTestChild(handle, point, 0);
  }

  public static Rect getRealBoundRect(long handle) {
    return getRealBoundRect(handle, false);
  }

  public static Rect getUpdateBoundRect(long handle) {
    return getUpdateBoundRect(handle, false);
  }

  /**
   * Reads the node's type natively, then converts it to a name.
   */
  public static String getNodeTypeName(long sgNode) {
    return getNodeTypeName(getNodeType(sgNode));
  }

  /**
   * Matches the exact type value, not its bits, so any unlisted value, such as 0x0001, yields
   * "Unknown". SCROLLABLECONTAINER has its own value, 0x1010, and maps to "ScrollableContainer".
   */
  public static String getNodeTypeName(short type) {
    String nodeName;

    switch (type) {
      case (SGNODETYPE_CANVAS):
        nodeName = SGNODETYPE_CANVAS_NAME;
        break;
      case (SGNODETYPE_FRAME):
        nodeName = SGNODETYPE_FRAME_NAME;
        break;
      case (SGNODETYPE_SCROLLABLECONTAINER):
        nodeName = SGNODETYPE_SCROLLABLECONTAINER_NAME;
        break;
      case (SGNODETYPE_CONTROL):
        nodeName = SGNODETYPE_CONTROL_NAME;
        break;
      case (SGNODETYPE_CONTAINER):
        nodeName = SGNODETYPE_CONTAINER_NAME;
        break;
      case (SGNODETYPE_WRAPPER):
        nodeName = SGNODETYPE_WRAPPER_NAME;
        break;
      case (SGNODETYPE_INPUT):
        nodeName = SGNODETYPE_INPUT_NAME;
        break;
      case (SGNODETYPE_TEXT):
        nodeName = SGNODETYPE_TEXT_NAME;
        break;
      case (SGNODETYPE_IMAGE):
        nodeName = SGNODETYPE_IMAGE_NAME;
        break;
      case (SGNODETYPE_TABLECONTROL):
        nodeName = SGNODETYPE_TABLECONTROL_NAME;
        break;
      case (SGNODETYPE_TABLECELL):
        nodeName = SGNODETYPE_TABLECELL_NAME;
        break;
      case (SGNODETYPE_BASE):
        nodeName = SGNODETYPE_BASE_NAME;
        break;
      default:
        // A new object on every call, so compare returned names with equals.
        nodeName = new String("Unknown");
        break;
    }

    return nodeName;
  }

  /**
   * Types share bits with the filter masks: 0x1000 is set in CONTAINER, SCROLLABLECONTAINER,
   * CONTROL, TABLECONTROL and TABLECELL, and 0x0001 is set in CONTROL, FRAME, TABLECONTROL and
   * TABLECELL.
   */
  public static final short SGNODETYPE_CONTAINER        = (short)0x1000;
  public static final short SGNODETYPE_CONTROL          = (short)0x1001;
  public static final short SGNODETYPE_WRAPPER          = (short)0x0040;
  public static final short SGNODETYPE_TABLECONTROL     = (short)0x3001;
  public static final short SGNODETYPE_TABLECELL        = (short)0x5001;
  public static final short SGNODETYPE_INPUT            = (short)0x0004;
  public static final short SGNODETYPE_TEXT             = (short)0x0008;
  public static final short SGNODETYPE_IMAGE            = (short)0x0002;
  public static final short SGNODETYPE_CANVAS           = (short)0x0020;
  public static final short SGNODETYPE_FRAME            = (short)0x0101;
  public static final short SGNODETYPE_BASE             = (short)0x0000;
  /**
   * Evaluates to 0x1010, which combines the container bit with the scrollable mask 0x0010.
   */
  public static final short SGNODETYPE_SCROLLABLECONTAINER     = (short)(SGNODETYPE_CONTAINER | 0x0010);

  public static final String SGNODETYPE_BASE_NAME                = new String("Base");
  public static final String SGNODETYPE_CONTROL_NAME             = new String("Control");
  public static final String SGNODETYPE_TABLECONTROL_NAME        = new String("TableControl");
  public static final String SGNODETYPE_TABLECELL_NAME           = new String("TableCell");
  public static final String SGNODETYPE_IMAGE_NAME               = new String("Image");
  public static final String SGNODETYPE_INPUT_NAME               = new String("Input");
  public static final String SGNODETYPE_TEXT_NAME                = new String("Text");
  public static final String SGNODETYPE_FRAME_NAME               = new String("Frame");
  public static final String SGNODETYPE_CONTAINER_NAME           = new String("Container");
  public static final String SGNODETYPE_SCROLLABLECONTAINER_NAME = new String("ScrollableContainer");
  public static final String SGNODETYPE_CANVAS_NAME              = new String("Canvas");
  public static final String SGNODETYPE_WRAPPER_NAME             = new String("Wrapper");

  /**
   * A mask matches when (type & mask) == mask, as in the accessibility walks. The value 0, shared
   * by FILTER_NONE and BASE, is what those walks pass to the native list calls.
   */
  public static final short SGNODETYPE_FILTER_NONE             = (short)0x0000;
  public static final short SGNODETYPE_FILTER_CONTROL          = (short)0x0001;
  public static final short SGNODETYPE_FILTER_SCROLLABLE       = (short)0x0010;
  public static final short SGNODETYPE_FILTER_CONTAINER        = (short)0x1000;

  /**
   * These native methods supply the data; the walks above depend on getNodeType, and on
   * getMainNodes and getChildNodes returning either null or a list of handles.
   */
  public static native short getNodeType(long nodeHandle);

  public static native Rect getRect(long nodeHandle);
  public static native Rect getUpdateBoundRect(long nodeHandle, boolean incParent);
  public static native Rect getRealBoundRect(long nodeHandle, boolean incParent);
  public static native Rect getClientRect(long nodeHandle);
  public static native Rect getBoundRect(long nodeHandle);
  public static native Rect getClippedRectByParent(long nodeHandle);

  public static native List<Long> getMainNodes(long rootContainerHandle, short filter);
  public static native List<Long> getChildNodes(long nodeHandle, short filter);
  public static native long getParentNode(long nodeHandle, short filter);
  public static native long getFocusedElementHandle(long containerHandle);
  public static native long hitTest(long rootControlHandle, long exceptedHandle, Point point);
  public static native long hitTestChild(long nodeHandle, Point point, int opt);
  public static native long hitTestByControl(long rootControlHandle, long exceptedHandle, Point point);

  public static native String getElementId(long nodeHandle);
  public static native int getScale(long nodeHandle);
  public static native int getAccessibilityStat(long controlNodeHandle);

  public static native double getViewportInitScale(long containerHandle);
  public static native double getViewportMinimumScale(long containerHandle);
  public static native double getViewportMaximumScale(long containerHandle);
  public static native boolean getViewportUserScalable(long containerHandle);

  public static native boolean isTextAreaNode(long inputNodeHandle);
  public static native boolean isEnable(long controlNodeHandle);
  public static native boolean isVisible(long controlNodeHandle);
  public static native boolean isRealVisible(long controlNodeHandle);
  public static native boolean canScrollVertically(long nodeHandle, int direction, boolean isViewPort);
  public static native boolean canScrollHorizontally(long nodeHandle, int direction, boolean isViewPort);

  public static native long nativeGetWrapperHandleFromControlNode(long controlNodeHandle);

  public static native Point getScrollOffset(long nodeHandle);
  public static native Point getWindowBitmapSize(long windowHandle);
  public static native Point getClientOffset(long windowHandle);

  public static native double getNativeWindowScaleX(String windowName);
  public static native double getNativeWindowScaleY(String windowName);
  public static native double getTargetScale(String windowName);
  public static native double getScaleX(String windowName);
  public static native double getScaleY(String windowName);
}
