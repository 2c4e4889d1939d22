/*
 * Lists establishment search results in a RecyclerView, where each row shows the first image,
 * name, phone and average rating of an Establishment. Tapping a row opens EstablishmentController
 * in place of the fragment in R.id.container and passes the establishment's public id as an
 * argument, so the context given to the constructor has to be an AppCompatActivity.
 */
package br.com.lanratra.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.lanratra.Controller.EstablishmentController;
import br.com.lanratra.Model.Establishment.Establishment;
import br.com.lanratra.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {


    private Context context;
    private ArrayList<Establishment> establishments;

    /**
     * The context is used both for Glide requests and for the fragment transaction on click, and
     * the list is kept by reference.
     */
    public SearchAdapter(Context context, ArrayList<Establishment> establishments){


        this.context = context;
        this.establishments = establishments;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search_result_view, viewGroup, false);
        ViewHolder viewHolder = new SearchAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Establishment establishment = this.establishments.get(position);

        // Only the first image is shown, so each establishment needs at least one image or get(0)
        // throws. DiskCacheStrategy.ALL keeps both the downloaded and the cropped versions on
        // disk, so rows scrolled back into view load from cache.
        Glide.with(this.context)
                .load(establishment.getImages().get(0).getUrlImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.ic_clear_white_36dp)
                .centerCrop()
                .placeholder(R.drawable.ic_image_white_36dp)
                .into(holder.imgvEstablishment);

        holder.name.setText(establishment.getName());
        holder.phone.setText(establishment.getPhone());
        holder.ratingBar.setRating(establishment.getAverage());
        // The listener is set again on every bind and captures this row's establishment, so a
        // recycled row opens the item it now shows.
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EstablishmentController establishmentController = new EstablishmentController();
                Bundle b = new Bundle();
                b.putString("IDESTABLISHMENT",establishment.getIdPublic());
                // The transaction is added to the back stack with no name, so Back pops it and
                // shows the search results again.
                establishmentController.setArguments(b);
                ((AppCompatActivity)SearchAdapter.this.context).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.container,establishmentController).commit();
            }
        });

    }

    @Override
    public int getItemCount() {
        return  this.establishments.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgvEstablishment;
        private TextView name;
        private TextView phone;
        private RatingBar ratingBar;
        private View itemContainer;

        public ViewHolder(View view) {
            super(view);

            this.imgvEstablishment = (ImageView) view.findViewById(R.id.establishment_image);
            this.name = (TextView) view.findViewById(R.id.establishment_name);
            this.phone = (TextView) view.findViewById(R.id.establishment_phone);
            this.ratingBar = (RatingBar) view.findViewById(R.id.rating);
            this.itemContainer = view.findViewById(R.id.item_container);
        }
    }
}
