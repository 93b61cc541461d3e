/*
 * Shows one product, passed in through the fragment arguments, as a card with its name, HTML
 * benefits text, HK$ price, green stars and a remote image, and lets the user put it in the cart.
 * newInstance stores the product under the "data" key. onCreateView binds the views, wires the
 * listeners and then reads that key in initData, so productItem is set only once the view has been
 * created. Tapping the card opens the product details. Both cart buttons go through addCart, which
 * either raises the count on an existing type-0 cart row for the same product and member or saves
 * a new row.
 */
package com.ralvador.hk.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.cart.CartMainFragment;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.taker.CommonUtillity;

import java.sql.SQLException;
import java.util.List;

public class ProductBodyFatChildFragment extends AbstractFragment implements View.OnClickListener {
    private TextView tx_name;
    private TextView tx_benefits;
    private TextView tx_price;
    private LinearLayout layout_stars;
    private ImageView iv_mediaLib;
    private RelativeLayout layout_addCart1, layout_goCart, all_layout;
    private ProductItem productItem;
    private ScrollView sv_benefit;

    public static Fragment newInstance(Context context, ProductItem productItem) {
        Fragment f = new ProductBodyFatChildFragment();
        Bundle bundle = new Bundle();
        // The product travels as a Serializable under "data", the same key initData reads back.
        bundle.putSerializable("data", productItem);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_product_body_fat_child, null);
        // initView must run first, because setListener and initData both use the views it binds.
        initView(root);
        setListener();
        initData();

        return root;
    }


    private void initView(View root) {
        tx_name = (TextView) root.findViewById(R.id.tx_name);
        tx_benefits = (TextView) root.findViewById(R.id.tx_benefits);
        tx_price = (TextView) root.findViewById(R.id.tx_price);
        layout_stars = (LinearLayout) root.findViewById(R.id.layout_stars);
        iv_mediaLib = (ImageView) root.findViewById(R.id.iv_mediaLib);
        layout_addCart1 = (RelativeLayout) root.findViewById(R.id.layout_addCart1);
        layout_goCart = (RelativeLayout) root.findViewById(R.id.layout_goCart);
        all_layout = (RelativeLayout) root.findViewById(R.id.all_layout);
        sv_benefit = (ScrollView) root.findViewById(R.id.sv_benefit);
        sv_benefit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent views from intercepting the gesture so the benefits text can
                // scroll. Returning false still lets the ScrollView handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }


    private void setListener() {
        layout_addCart1.setOnClickListener(this);
        layout_goCart.setOnClickListener(this);
        all_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.all_layout:
                // Opens the details for this same productItem inside the product_main container.
                FragmentHelper.fragmentStartChildFragmentByLayoutID(getActivity(), ProductDetailsFragment.newInstance(getActivity(), productItem), R.id.product_main);
                break;
            case R.id.layout_addCart1:
                addCart();
                break;
            case R.id.layout_goCart:
                // Going to the cart also adds the product, so each tap on this button adds one
                // more unit before the cart opens.
                addCart();
                FragmentHelper.startSlideFragment(getActivity(),
                        CartMainFragment.newInstance(getActivity()));

                break;

        }
    }


    /**
     * Only recolours the first length children of layout_stars. Any value above 4 leaves every
     * star as laid out, while "3" turns children 0 to 2 green.
     */
    private void initStars(int length) {
        if (length <= 4)
            for (int i = 0; i < length; i++) {
                ((ImageView) layout_stars.getChildAt(i)).setImageResource(R.drawable.nutrition_products_start_green);
            }
    }

    /**
     * Each field is applied only when it is non-null and non-empty, so missing data keeps the
     * layout's defaults.
     */
    private void initData() {
        productItem = (ProductItem) getArguments().getSerializable("data");
        if (productItem.name != null && !productItem.name.equals("")) {
            tx_name.setText(productItem.name);
        }
        if (productItem.benefits != null && !productItem.benefits.equals("")) {
            tx_benefits.setText(Html.fromHtml(productItem.benefits));
        }
        if (productItem.price != null && !productItem.price.equals("")) {
            // A price of "199" is shown as "HK$199".
            tx_price.setText("HK$" + productItem.price);
        }
        if (productItem.noOfStar != null && !productItem.noOfStar.equals("")) {
            int length = Integer.parseInt(productItem.noOfStar);
            initStars(length);

        }
        if (productItem.mediaLib != null && !productItem.mediaLib.equals("")) {
            // Both placeholder and error resource ids are 0, so the image view shows nothing until
            // the load completes.
            AppController.getInstance().getImageLoader().get(productItem.mediaLib, ImageLoader.getImageListener(iv_mediaLib,
                    0, 0));
        }
        // Records the swipe view, with id2 turned into a string by concatenation as the label.
        CommonUtillity.trackGoogleAnalytics(getActivity(), "Product_Listing", "Swipe_Weight_Highlight_Product",  productItem.id2 + "", 0L);
    }

    private void addCart() {
        if (productItem != null) {
            // Builds a fresh type-0 cart row from the product, used when no matching row exists.
            CartItem cartItem = CommonUtillity.setCartItemData(productItem, 0);

            try {
                // Finds existing cart rows with the same id2 that belong to the logged-in
                // member_id.
                List<Database> listDatabases = Database.getDatass(getActivity(), CartItem.class, "id2", cartItem.id2, "member_id", LoginFragment.member_id);
                if (listDatabases != null && listDatabases.size() > 0) {
                    CartItem cartSupplement_cartItem = null;
                    // If several rows have type 0, the last one in the list is the one kept.
                    for (int j = 0; j < listDatabases.size(); j++) {
                        CartItem cartItem1 = (CartItem) listDatabases.get(j);
                        if (cartItem1.type == 0) {
                            cartSupplement_cartItem = cartItem1;
                        }
                    }

                    if (cartSupplement_cartItem != null) {
                        // Adding a product that is already in the cart raises the count on its row
                        // instead of saving a duplicate row.
                        cartSupplement_cartItem.supplementAddCount++;
                        Database.saveData(getActivity(), CartItem.class, cartSupplement_cartItem);
                    } else {
                        Database.saveData(getActivity(), CartItem.class, cartItem);
                    }
                } else {
                    Database.saveData(getActivity(), CartItem.class, cartItem);
                }
            } catch (SQLException e) {
                // An SQL failure is only printed, so the cart view update and the success toast
                // below still run.
                e.printStackTrace();
            }
            setCartView(true);
            Toast.makeText(getActivity(), getString(R.string.add_cart_success), Toast.LENGTH_SHORT).show();
        } else {
            // Shown only when no product has been read, that is, before initData has run.
            Toast.makeText(getActivity(), getString(R.string.add_cart_error), Toast.LENGTH_SHORT).show();
        }
    }
}
