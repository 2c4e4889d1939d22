/*
 * Binds a list of PublicationItem to grid tiles, one image per tile. onCreateViewHolder inflates
 * item_data_view and keeps its ImageView in a ViewHolder. onBindViewHolder loads the item's image
 * URL into that view with Glide and sets a click listener that opens DetailPublicationController
 * for that item. The context serves both Glide and the fragment transaction, so it has to be an
 * AppCompatActivity whose layout has a view with id container.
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

import br.com.lanratra.Controller.DetailPublicationController;
import br.com.lanratra.Model.PublicationItem;
import br.com.lanratra.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

/**
 * Grid tiles with the image of each publication. Tapping a tile opens the publication's details.
 * The list is kept as given, so items appended to it show after a notify call.
 */
public class DataAdapter extends RecyclerView.Adapter<DataAdapter.ViewHolder> {

    private Context context;
    private ArrayList<PublicationItem> publications;

    public DataAdapter(Context context, ArrayList<PublicationItem> publications) {
        this.context = context;
        this.publications = publications;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // false means the tile is not attached to the parent here, because RecyclerView attaches
        // it itself; the parent only supplies the layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_data_view, viewGroup, false);
        return new DataAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Declared final so the click listener below captures the item of this binding; when the
        // holder is recycled, its next bind replaces the listener.
        final PublicationItem publicationItem = this.publications.get(position);

        // ALL keeps both the downloaded source and the cropped result in the disk cache; the
        // placeholder shows while the image loads and the error drawable shows if the load fails.
        Glide.with(this.context)
                .load(publicationItem.getUrlImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.ic_clear_white_36dp)
                .placeholder(R.drawable.ic_image_white_36dp)
                .centerCrop()
                .into(viewHolder.imgvPublication);

        viewHolder.imgvPublication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // putSerializable requires PublicationItem to be Serializable, and the receiving
                // fragment must read it under this same key.
                bundle.putSerializable("PUBLICATIONITEM", publicationItem);
                DetailPublicationController detailPublicationController = new DetailPublicationController();
                detailPublicationController.setArguments(bundle);

                ((AppCompatActivity) DataAdapter.this.context).getSupportFragmentManager().beginTransaction().addToBackStack("DetailPublication").replace(R.id.container, detailPublicationController).commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.publications.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgvPublication;

        public ViewHolder(View view) {
            super(view);
            this.imgvPublication = (ImageView) view.findViewById(R.id.imgv_publication);
        }
    }
}
