/*
 * Binds the recycler_list layout. inflate builds it and passes the root to bind, which finds the
 * button and the RecyclerView by id. bind then returns them with the root cast to
 * NestedScrollView, or throws naming the first id missing.
 */
package com.jallator.shippingaddress.binding;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.jallator.shippingaddress.ResourceIds;

public final class RecyclerListBinding implements androidx.viewbinding.ViewBinding {
  @androidx.annotation.NonNull
  private final androidx.core.widget.NestedScrollView root;

  @androidx.annotation.NonNull
  public final AppCompatButton primaryButton;

  @androidx.annotation.NonNull
  public final androidx.recyclerview.widget.RecyclerView recyclerView;

  private RecyclerListBinding(@androidx.annotation.NonNull androidx.core.widget.NestedScrollView rootView,
      @androidx.annotation.NonNull AppCompatButton primaryButton,
      @androidx.annotation.NonNull androidx.recyclerview.widget.RecyclerView recyclerView) {
    this.root = rootView;
    this.primaryButton = primaryButton;
    this.recyclerView = recyclerView;
  }

  @Override
  @androidx.annotation.NonNull
  public androidx.core.widget.NestedScrollView getRoot() {
    return root;
  }

  @androidx.annotation.NonNull
  public static RecyclerListBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater,
        @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the inflated root rather than the parent. The root is attached by
    // hand only when attachToParent is true, which then requires a non-null parent.
    android.view.View root = inflater.inflate(ResourceIds.LayoutIds.recycler_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @androidx.annotation.NonNull
  public static RecyclerListBinding bind(@androidx.annotation.NonNull android.view.View rootView) {
    // primaryButton comes from list_button. id is kept in a variable so the throw can name
    // whichever of the two lookups failed.
    int id = ResourceIds.IdRes.list_button /*primaryButton*/;
    AppCompatButton primaryButton = rootView.findViewById(id);
    if (primaryButton != null) {
      id = ResourceIds.IdRes.recycler_view /*recyclerView*/;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView != null) {
        return new RecyclerListBinding((androidx.core.widget.NestedScrollView) rootView, primaryButton,
            recyclerView);
      }
    }
    // concat yields the same message as the + form used by the other bindings.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
