/*
 * Binds rows of a vehicle cursor into list items showing a formatted plate, model with optional
 * year, owner, and a round avatar. Column indices are looked up once per cursor and reused on
 * every bind. The avatar is either a photo loaded through Picasso, with the circle-and-type-icon
 * drawable as placeholder, or just that drawable when the row has no photo.
 */
package se.cydaza.fordonskoll.list;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import se.cydaza.fordonskoll.R;
import se.cydaza.fordonskoll.ImageUrls;
import se.cydaza.fordonskoll.AvatarTransformation;
import se.cydaza.fordonskoll.util.VehicleInfoLoader;
import se.cydaza.fordonskoll.util.VehicleText;

public class VehicleAdapter extends CursorAdapter {
    /**
     * These indices are valid only for the cursor they were read from, so they are refreshed
     * whenever a new cursor is supplied.
     */
    private int idColumn;
    private int licenseNumberColumn;
    private int modelColumn;
    private int yearColumn;
    private int typeColumn;
    private int ownerColumn;
    private int hasPhotoColumn;

    /**
     * The cursor may be null, and auto-requery is off.
     */
    public VehicleAdapter(Context context, Cursor c) {
        super(context, c, false);
        cacheColumnIndices(c);
    }

    private void cacheColumnIndices(Cursor c) {
        // A null cursor leaves the indices as they were. A cursor missing any of these columns
        // makes `getColumnIndexOrThrow` throw `IllegalArgumentException`.
        if (c != null) {
            idColumn = c.getColumnIndexOrThrow("_id");
            licenseNumberColumn = c.getColumnIndexOrThrow("license_number");
            modelColumn = c.getColumnIndexOrThrow("model");
            yearColumn = c.getColumnIndexOrThrow("year");
            typeColumn = c.getColumnIndexOrThrow("type");
            ownerColumn = c.getColumnIndexOrThrow("owner");
            hasPhotoColumn = c.getColumnIndexOrThrow("has_photo");
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView licenseNumberText = (TextView) view.findViewById(R.id.license_number_text);
        licenseNumberText.setText(VehicleText.formatPlate(cursor.getString(licenseNumberColumn)));

        TextView modelText = (TextView) view.findViewById(R.id.model_text);

        String model = cursor.getString(modelColumn);
        model = VehicleText.capitalizeWordsSkipCodes(model);

        String year = cursor.getString(yearColumn);
        // The year is added through the `model_and_year` format only when present; otherwise the
        // model alone is shown.
        if (!TextUtils.isEmpty(year)) {
            modelText.setText(context.getString(R.string.model_and_year, model, year));
        } else {
            modelText.setText(model);
        }

        TextView ownerText = (TextView) view.findViewById(R.id.owner_text);
        String owner = cursor.getString(ownerColumn);
        // A missing or empty owner is shown as the `private_person` string instead of being blank.
        if (TextUtils.isEmpty(owner)) {
            owner = context.getString(R.string.private_person);
        } else {
            owner = VehicleText.capitalizeWords(owner);
        }
        ownerText.setText(owner);

        long vehicleId = cursor.getLong(idColumn);
        ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar_image);

        // Each bind builds a fresh drawable, so the icon matches this row's vehicle type.
        CircleBackgroundDrawable background = new CircleBackgroundDrawable();
        Resources res = context.getResources();
        String vehicleType = cursor.getString(typeColumn);
        int iconRes = VehicleInfoLoader.iconForVehicleType(vehicleType);
        Drawable icon = android.support.graphics.drawable.VectorDrawableCompat.create(res, iconRes, context.getTheme());
        background.setIcon(icon);

        // Only `has_photo` equal to 1 triggers a network load. Any other value shows the
        // placeholder drawable directly.
        if (cursor.getInt(hasPhotoColumn) == 1) {
            Picasso.with(context).load(ImageUrls.forVehicle(context, vehicleId))
                    .transform(new AvatarTransformation()).placeholder(background)
                    .into(avatarImage);
        } else {
            // Cancelling matters because list rows are recycled: an earlier photo request for this
            // `ImageView` could otherwise finish and overwrite a row that has no photo.
            Picasso.with(context).cancelRequest(avatarImage);
            avatarImage.setImageDrawable(background);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent without attaching lets the item's layout params come from
        // the parent list.
        View view = inflater.inflate(R.layout.item_vehicle, parent, false);
        return view;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Indices are recomputed before the cursor reaches the superclass, so any bind after the
        // swap reads columns from the new cursor.
        cacheColumnIndices(cursor);
        return super.swapCursor(cursor);
    }
}
