/*
 * Static helpers that build strings either by concatenation or by appending to a caller's
 * StringBuilder. They also include a checked list read and a JSON property-name read.
 */
package app.util;

import android.util.JsonReader;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.internal.common.ElementKind;
import app.support.Checks;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Strings {

  /**
   * Checks.checkIndex receives kind's name, position and the list before the element at index i is
   * returned; position and i are separate arguments.
   */
  public static Object getListElement(ElementKind kind, int position, List list, int i) {
    Checks.checkIndex(kind.name(), position, list);
    return list.get(i);
  }

  public static String readName(JsonReader reader) throws IOException {
    String name = reader.nextName();
    // Fails on a null name.
    name.hashCode();
    return name;
  }

  /**
   * Appends the view itself to the builder and returns the whole text.
   */
  public static String appendViewState(RecyclerView parent, StringBuilder stringBuilder) {
    stringBuilder.append(parent);
    return stringBuilder.toString();
  }

  public static String concatWithFragment(String head, Fragment fragment, String tail) {
    return head + fragment + tail;
  }

  public static String concatTwo(String s, String s1) {
    return s + s1;
  }

  public static String concatThree(String c, String d, String s) {
    return c + d + s;
  }

  /**
   * The builder keeps both appended strings after the call. For example, Encoding passes a builder
   * holding Encoding{name=" with name x and a closing quote and brace, and gets
   * Encoding{name="x"}.
   */
  public static String appendTwo(StringBuilder builder, String s, String caller) {
    builder.append(s);
    builder.append(caller);
    return builder.toString();
  }

  /**
   * The parser's position description is appended first, then the parser string, and the builder
   * keeps the full text it returns.
   */
  public static String appendPositionDescription(
      XmlPullParser xmlPullParser, StringBuilder stringBuilder, String parser) {
    stringBuilder.append(xmlPullParser.getPositionDescription());
    stringBuilder.append(parser);
    return stringBuilder.toString();
  }

  /**
   * Returns a fresh builder already holding s1; a null s1 appends the text null.
   */
  public static StringBuilder newBuilder(String s1) {
    return (new StringBuilder()).append(s1);
  }
}
