/*
 * Keeps an ordered list of pending API requests as one JSON array string in private shared
 * preferences and replays it on a background thread. add appends an item holding the method, path,
 * a copy of the body and a generated queue id, while hasPath and hasClientQueueId scan stored
 * items so callers can skip duplicates. flush sends a snapshot in order through ApiClient, removes
 * each item by queue id once it is sent or permanently refused, and reports counts to the
 * listener. Reads and writes of the stored array take the object's lock, while network calls run
 * outside it.
 */
package de.pelnodor.tablet;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineQueue {
  private static final String PREFS = "pelnodor_tablet_queue";
  private static final String KEY_ITEMS = "items";

  interface FlushListener {
    void onDone(int sent, int remaining, Exception error);
  }

  private final SharedPreferences prefs;
  /**
   * Lets only one flush pass run at a time; it is set and cleared under the object's lock.
   */
  private boolean flushing = false;

  OfflineQueue(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  synchronized int size() {
    return load().length();
  }

  synchronized boolean hasPath(String path) {
    JSONArray items = load();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item != null && path.equals(item.optString("path", ""))) {
        return true;
      }
    }
    return false;
  }

  synchronized boolean hasClientQueueId(String clientQueueId) {
    JSONArray items = load();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      // Entries that are not objects, or that have no body object, never match.
      JSONObject body = item == null ? null : item.optJSONObject("body");
      if (body != null && clientQueueId.equals(body.optString("clientQueueId", ""))) {
        return true;
      }
    }
    return false;
  }

  synchronized boolean add(String method, String path, JSONObject body) {
    JSONArray items = load();
    JSONObject item = new JSONObject();
    try {
      // Hex of the current millis, a dash, then hex of a random double's bits, so 255 ms gives
      // "ff-…"; it keys removal and is the default clientQueueId.
      String queueId = Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
      // Copying through the JSON text means adding clientQueueId never changes the caller's
      // object.
      JSONObject cleanBody = body == null ? new JSONObject() : new JSONObject(body.toString());
      // A clientQueueId the caller already set is kept, so hasClientQueueId can find it later.
      if (!cleanBody.has("clientQueueId")) {
        cleanBody.put("clientQueueId", queueId);
      }
      item.put("method", method);
      item.put("path", path);
      item.put("body", cleanBody);
      item.put("queueId", queueId);
      item.put("createdAt", System.currentTimeMillis());
      items.put(item);
      // False when building the item throws or the commit fails.
      return save(items);
    } catch (Exception ignored) {
      return false;
    }
  }

  void flush(final ApiClient client, final FlushListener listener) {
    synchronized (this) {
      if (flushing) {
        if (listener != null) {
          // A second caller gets zero sent, the current size and an error, and no thread starts.
          listener.onDone(0, load().length(), new Exception("Sync laeuft bereits."));
        }
        return;
      }
      flushing = true;
    }
    new Thread(new Runnable() {
      public void run() {
        JSONArray source;
        synchronized (OfflineQueue.this) {
          // Items added while this pass runs are not sent now but stay stored for the next flush.
          source = load();
        }
        int sent = 0;
        Exception lastError = null;
        for (int i = 0; i < source.length(); i++) {
          JSONObject item = source.optJSONObject(i);
          if (item == null) continue;
          try {
            String method = item.optString("method", "POST");
            String path = item.optString("path", "");
            JSONObject body = item.optJSONObject("body");
            // Any method other than "POST" is sent as a GET, and the body is dropped.
            if ("POST".equals(method)) {
              client.post(path, body == null ? new JSONObject() : body);
            } else {
              client.get(path);
            }
            sent++;
            synchronized (OfflineQueue.this) {
              // Removal goes by queue id rather than index because the stored array may have grown
              // since the snapshot.
              removeQueueId(item.optString("queueId", ""));
            }
          } catch (Exception ex) {
            lastError = ex;
            // A refusal that a retry can't mend discards the item and moves on; an unreachable
            // Kasse, a retryable status or a lost pairing (401, 403) stops the pass, leaving it and
            // later items in order.
            if (isDiscardablePermanent(lastError)) {
              synchronized (OfflineQueue.this) {
                removeQueueId(item.optString("queueId", ""));
              }
              continue;
            }
            break;
          }
        }
        int remaining;
        synchronized (OfflineQueue.this) {
          // Counts everything still stored, including items added during the pass.
          remaining = load().length();
        }
        synchronized (OfflineQueue.this) {
          flushing = false;
        }
        // The listener runs on this background thread, not on the caller's.
        if (listener != null) {
          listener.onDone(sent, remaining, lastError);
        }
      }
    }).start();
  }

  private JSONArray load() {
    String raw = prefs.getString(KEY_ITEMS, "[]");
    try {
      return new JSONArray(raw);
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  private boolean save(JSONArray items) {
    return prefs.edit().putString(KEY_ITEMS, items.toString()).commit();
  }

  // Removes only the first entry with the given queue id.
  private void removeQueueId(String queueId) {
    // An empty id matches nothing, so storage is left untouched.
    if (queueId.length() == 0) return;
    JSONArray source = load();
    JSONArray next = new JSONArray();
    boolean removed = false;
    for (int i = 0; i < source.length(); i++) {
      JSONObject item = source.optJSONObject(i);
      // Entries that are not objects are dropped from the rewritten array.
      if (item == null) continue;
      if (!removed && queueId.equals(item.optString("queueId", ""))) {
        removed = true;
        continue;
      }
      next.put(item);
    }
    save(next);
  }

  boolean isRetryable(Exception error) {
    if (error instanceof ApiClient.ApiHttpException) {
      return ((ApiClient.ApiHttpException) error).isRetryable();
    }
    return error instanceof ApiClient.ApiTransportException;
  }

  private boolean isDiscardablePermanent(Exception error) {
    // Transport failures are never discarded; only a non-retryable HTTP status other than 401 or
    // 403 is.
    if (!(error instanceof ApiClient.ApiHttpException)) return false;
    int status = ((ApiClient.ApiHttpException) error).getStatusCode();
    // A 401 or 403 means the pairing is gone; the item waits for a new one.
    return status != 401 && status != 403 && !isRetryable(error);
  }
}
