package cloud.torviria.omarhishamarabi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a podcast's episode list: the title, a mark on the playlist's current track and the
 * cache status with the saved play position from the cache store. A row tap and a row's context
 * menu are passed on to the listeners with the row index.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder>
{
	public interface OnEpisodeClickListener
	{
		void onEpisodeClick(int index);
	}

	public interface OnEpisodeContextMenuListener
	{
		void onEpisodeContextMenu(ContextMenu menu, int index);
	}

	private final Context context;
	private final OnEpisodeClickListener clickListener;
	private final OnEpisodeContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;
	// Null while the cache service is not bound; the rows then show no status.
	private AudioCacheStore cacheStore;

	public EpisodeListAdapter(Context context, OnEpisodeClickListener clickListener, OnEpisodeContextMenuListener contextMenuListener,
			Playlist playlist, AudioCacheStore cacheStore, int rowLayoutRes)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheStore(AudioCacheStore cacheStore)
	{
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index)
	{
		return (playlist != null ? playlist.getItem(index) : null);
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.mark.setVisibility(playlist.getCurrentIndex() == position ? View.VISIBLE : View.INVISIBLE);

		String status = "";
		if (cacheStore != null)
		{
			// A row shows no label for NONE, STOPPED and READY.
			CacheItem.CacheState state = cacheStore.getStatus(item.url);
			if (state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY)
			{
				status = state.getLabel(context).toString();
			}

			int progress = cacheStore.getProgress(item.url);
			if (progress > 0)
			{
				status += (status.length() > 0 ? " - " : "") + TimeFormatter.formatMillis(progress);
			}
		}
		holder.status.setText(status);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView status;
		final View mark;

		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.row_title);
			status = row.findViewById(R.id.row_status);
			mark = row.findViewById(R.id.row_mark);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			clickListener.onEpisodeClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			// The listener adds items with the action as group id and the row index as item id.
			contextMenuListener.onEpisodeContextMenu(menu, getAdapterPosition());
		}
	}
}
