/*
 * An empty abstract base for RecyclerView adapters that bind generic view holders.
 */
package com.RK.voiceover.gifMovie.adapters;

import androidx.recyclerview.widget.RecyclerView;

abstract class GIFListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
}
