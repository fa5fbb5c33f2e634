/*
 * Answers queued market requests from text-format protobuf files under stubs/market instead of a
 * server. Each append queues a request with its callback, and flush empties the queue, builds each
 * response from those files and calls the callbacks in queue order. Unlike the real session, which
 * sends the requests with their context and auth token to the market server, this stub stores the
 * context but never reads it. Each callback also gets an empty default ResponseContext rather than
 * one from a server.
 */
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market.App;
import com.gc.android.market.api.model.Market.AppsRequest;
import com.gc.android.market.api.model.Market.AppsResponse;
import com.gc.android.market.api.model.Market.CommentsRequest;
import com.gc.android.market.api.model.Market.CommentsResponse;
import com.gc.android.market.api.model.Market.GetImageRequest;
import com.gc.android.market.api.model.Market.GetImageResponse;
import com.gc.android.market.api.model.Market.RequestContext;
import com.gc.android.market.api.model.Market.ResponseContext;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the market client library's session and for the market server behind it, which
 * can't be had: {@link #flush()} answers the queued requests from the stand-in market's catalog
 * under stubs/market (apps.txtpb, and per package comments.txtpb, icon.png and screenshot-N.png).
 */
public class MarketSession {

    private static final Path CATALOG = Paths.get("stubs", "market");

    public interface Callback<T> {
        void onResult(ResponseContext context, T response);
    }

    private final RequestContext.Builder context = RequestContext.newBuilder();
    private final List<Object[]> queue = new ArrayList<Object[]>();

    public RequestContext.Builder getContext() {
        return context;
    }

    public void setAuthSubToken(String authSubToken) {
        context.setAuthSubToken(authSubToken);
    }

    public void setLocale(Locale locale) {
        context.setLocale(locale.toString());
    }

    public void append(AppsRequest request, Callback<AppsResponse> callback) {
        queue.add(new Object[] {request, callback});
    }

    public void append(CommentsRequest request, Callback<CommentsResponse> callback) {
        queue.add(new Object[] {request, callback});
    }

    public void append(GetImageRequest request, Callback<GetImageResponse> callback) {
        queue.add(new Object[] {request, callback});
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void flush() throws IOException {
        List<Object[]> requests = new ArrayList<Object[]>(queue);
        queue.clear();
        for (Object[] entry : requests) {
            Object response;
            if (entry[0] instanceof AppsRequest) {
                response = answer((AppsRequest) entry[0]);
            } else if (entry[0] instanceof CommentsRequest) {
                response = answer((CommentsRequest) entry[0]);
            } else {
                response = answer((GetImageRequest) entry[0]);
            }
            ((Callback) entry[1]).onResult(ResponseContext.getDefaultInstance(), response);
        }
    }

    private AppsResponse answer(AppsRequest request) throws IOException {
        String query = request.getQuery();
        String needle = query.toLowerCase(Locale.ROOT);
        List<App> found = new ArrayList<App>();
        for (App app : read(CATALOG.resolve("apps.txtpb"), AppsResponse.newBuilder()).getAppList()) {
            boolean match = query.startsWith("pname:")
                    ? app.getPackageName().equals(query.substring("pname:".length()))
                    : (app.getTitle() + "\n" + app.getCreator() + "\n"
                            + app.getExtendedInfo().getDescription()).toLowerCase(Locale.ROOT)
                            .contains(needle);
            if (match) {
                found.add(request.getWithExtendedInfo() ? app
                        : app.toBuilder().clearExtendedInfo().build());
            }
        }
        return AppsResponse.newBuilder()
                .addAllApp(cut(found, request.getStartIndex(), request.getEntriesCount())).build();
    }

    private CommentsResponse answer(CommentsRequest request) throws IOException {
        Path file = CATALOG.resolve(request.getAppId()).resolve("comments.txtpb");
        if (!Files.exists(file)) {
            return CommentsResponse.getDefaultInstance();
        }
        CommentsResponse.Builder all = read(file, CommentsResponse.newBuilder());
        return CommentsResponse.newBuilder().addAllComments(
                cut(all.getCommentsList(), request.getStartIndex(), request.getEntriesCount()))
                .build();
    }

    private GetImageResponse answer(GetImageRequest request) throws IOException {
        String name = request.getImageUsage() == GetImageRequest.AppImageUsage.ICON ? "icon.png"
                : "screenshot-" + request.getImageId() + ".png";
        // A missing image throws, as the server's error would.
        byte[] data = Files.readAllBytes(CATALOG.resolve(request.getAppId()).resolve(name));
        return GetImageResponse.newBuilder().setImageData(ByteString.copyFrom(data)).build();
    }

    private static <T> List<T> cut(List<T> list, int startIndex, int entriesCount) {
        int from = Math.min(startIndex, list.size());
        return list.subList(from, Math.min(list.size(), from + entriesCount));
    }

    private static <B extends Message.Builder> B read(Path file, B builder) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            TextFormat.merge(reader, builder);
        }
        return builder;
    }
}
