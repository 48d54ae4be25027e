/*
 * A context element that also acts as a whole context. get returns this element only for the plain
 * Context.KEY, or for an ElementKey for which isSubKey accepts this element's key and tryCast
 * yields an Element; otherwise it returns null. minusKey applies the same key tests, returning
 * EmptyContext.INSTANCE on a match.
 */
package com.google.android.play.deku.kotlinx.coroutines;

import com.google.android.play.deku.AbstractElement;
import com.google.android.play.deku.CombinedContext;
import com.google.android.play.deku.Context;
import com.google.android.play.deku.Element;
import com.google.android.play.deku.ElementKey;
import com.google.android.play.deku.EmptyContext;
import com.google.android.play.deku.Identity;
import com.google.android.play.deku.Key;
import com.google.android.play.deku.Checks;

public class ContextElement extends AbstractElement implements Context {
  public static final ElementKey KEY =
      new ElementKey(Context.KEY, new KeyProjection(1));

  public ContextElement() {
    super(Context.KEY);
  }

  @Override
  public final Element get(Key key) {
    Checks.checkParameter(key, "key");
    // An ElementKey goes through two checks, isSubKey against this element's key and then tryCast,
    // and any other key matches only by identity with Context.KEY.
    if (key instanceof ElementKey) {
      ElementKey elementKey = (ElementKey) key;
      if (!elementKey.isSubKey(getKey())) {
        return null;
      }
      Element element = elementKey.tryCast(this);
      // instanceof is false for null, so a failed tryCast falls through to return null.
      if (element instanceof Element) {
        return element;
      }
      return null;
    } else {
      return Context.KEY == key ?  this : null;
    }
  }

  @Override
  public final CombinedContext minusKey(Key key) {
    Checks.checkParameter(key, "key");
    if (key instanceof ElementKey) {
      ElementKey elementKey = (ElementKey) key;
      // Both the key match and a non-null tryCast are required before the element is removed.
      if (elementKey.isSubKey(getKey()) && elementKey.tryCast(this) != null) {
        return EmptyContext.INSTANCE;
      }
    } else if (Context.KEY == key) {
      return EmptyContext.INSTANCE;
    }

    return (CombinedContext) this;
  }

  @Override
  public String toString() {
    // Gives the value of Identity.className, an '@', then Identity.hashHex of this element.
    return Identity.className(this) + '@' + Identity.hashHex(this);
  }
}
