/*
 * Maps a Media RSS document onto nested objects for Simple XML: an rss root holding one channel,
 * whose title sits beside an inline run of item elements, each with a title, guid, publication
 * date and a media-prefixed content element carrying url and type attributes. Every level also
 * implements Parcelable so the parsed tree can travel through a Parcel. Each writeToParcel writes
 * its fields in exactly the order its Parcel constructor reads them back, and parents pass
 * children along with writeParcelable and readParcelable, which rebuild them through the child's
 * CREATOR.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Media RSS feed model. */
@Root(name = "rss")
@Namespace(reference = "http://search.yahoo.com/mrss/", prefix = "media")
class Mrss implements Parcelable {
    @Root
    static class Channel implements Parcelable {
        @Root
        static class Item implements Parcelable {
            /**
             * Holds the url and type of the media content element; both are read as XML
             * attributes, not as child elements.
             */
            @Root
            static class Content implements Parcelable {
                @Attribute
                String url;

                @Attribute
                String type;

                public Content() {
                }

                @NonNull
                @Override
                public String toString() {
                    return "Content{" +
                            "url='" + url + '\'' +
                            ", type='" + type + '\'' +
                            '}';
                }

                /**
                 * Returns 0 because no field holds a file descriptor; the same holds at every
                 * other level of the tree.
                 */
                @Override
                public int describeContents() {
                    return 0;
                }

                /**
                 * Writes url then type; the Parcel constructor below must read them in this same
                 * order, or the two strings swap.
                 */
                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeString(this.url);
                    dest.writeString(this.type);
                }

                /**
                 * Used only through CREATOR; either string comes back null if it was null when
                 * written.
                 */
                protected Content(Parcel in) {
                    this.url = in.readString();
                    this.type = in.readString();
                }

                public static final Creator<Content> CREATOR = new Creator<Content>() {
                    @Override
                    public Content createFromParcel(Parcel source) {
                        return new Content(source);
                    }

                    @Override
                    public Content[] newArray(int size) {
                        return new Content[size];
                    }
                };
            }

            @Element
            @Nullable
            String title;

            @Element
            String guid;

            /**
             * Held as a Joda DateTime; the Parcel code below moves it with writeSerializable,
             * which relies on DateTime being Serializable.
             */
            @Element
            @Nullable
            DateTime pubDate;

            /**
             * Converts between a pubDate element's text and a DateTime: read hands the node's text
             * to Utils.tryToParseDateTime, and write prints the value with the first entry of
             * Utils.DATE_TIME_FORMATTERS, so output always uses that one pattern whatever pattern
             * was parsed.
             */
            static class PubDateConverter {
                public Object read(InputNode node) throws Exception {
                    return readDateTime(node);
                }

                /**
                 * Casts the generic value to DateTime; a value of any other type throws
                 * ClassCastException.
                 */
                public void write(OutputNode node, Object value) throws Exception {
                    write(node, (DateTime) value);
                }

                public DateTime readDateTime(InputNode node) throws Exception {
                    return Utils.tryToParseDateTime(node.getValue());
                }

                public void write(OutputNode node, DateTime value) {
                    node.setValue(Utils.DATE_TIME_FORMATTERS[0].print(value));
                }
            }

            /**
             * Mapped from the content element in the media namespace declared on the root class.
             */
            @Element
            @Namespace(prefix = "media")
            @Nullable
            Content content;

            public Item() {
            }

            @NonNull
            @Override
            public String toString() {
                return "Item{" +
                        "title='" + title + '\'' +
                        ", guid='" + guid + '\'' +
                        ", pubDate=" + pubDate +
                        ", content=" + content +
                        '}';
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Order is title, guid, pubDate, content, matching the Parcel constructor;
             * writeParcelable also records the class name so readParcelable can rebuild the
             * content, and a null content round-trips as null.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.title);
                dest.writeString(this.guid);
                dest.writeSerializable(this.pubDate);
                dest.writeParcelable(this.content, flags);
            }

            protected Item(Parcel in) {
                this.title = in.readString();
                this.guid = in.readString();
                // Cast back from the Serializable written above; a null pubDate comes back as
                // null.
                this.pubDate = (DateTime) in.readSerializable();
                this.content = in.readParcelable(Content.class.getClassLoader());
            }

            public static final Creator<Item> CREATOR = new Creator<Item>() {
                @Override
                public Item createFromParcel(Parcel source) {
                    return new Item(source);
                }

                @Override
                public Item[] newArray(int size) {
                    return new Item[size];
                }
            };
        }

        @Element
        String title;

        /**
         * inline = true means item elements sit directly inside channel with no wrapping list
         * element.
         */
        @ElementList(inline = true)
        List<Item> items;

        public Channel() {
        }

        @NonNull
        @Override
        public String toString() {
            return "Channel{" +
                    "title='" + title + '\'' +
                    ", items=" + items +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes a count and then each item; a null list is written as count 0, so after a round
         * trip it becomes an empty list rather than null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeInt(this.items == null ? 0 : this.items.size());
            if (this.items != null) {
                for (Item item: this.items) {
                    dest.writeParcelable(item, flags);
                }
            }
        }

        /**
         * Always allocates a fresh list and reads exactly the stored count of items; for a count
         * of zero or below the loop is skipped and the list stays empty.
         */
        protected Channel(Parcel in) {
            this.title = in.readString();
            int itemsSize = in.readInt();
            this.items = new ArrayList<>();
            if (itemsSize > 0) {
                for (int i = 0; i < itemsSize; i++) {
                    this.items.add(in.<Item>readParcelable(Item.class.getClassLoader()));
                }
            }
        }

        public static final Creator<Channel> CREATOR = new Creator<Channel>() {
            @Override
            public Channel createFromParcel(Parcel source) {
                return new Channel(source);
            }

            @Override
            public Channel[] newArray(int size) {
                return new Channel[size];
            }
        };
    }

    /**
     * The single channel element under the rss root.
     */
    @Element
    Channel channel;

    public Mrss() {
    }

    @NonNull
    @Override
    public String toString() {
        return "Mrss{" +
                "channel=" + channel +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the channel is stored; it may be null, in which case readParcelable in the
        // constructor below also yields null.
        dest.writeParcelable(this.channel, flags);
    }

    protected Mrss(Parcel in) {
        this.channel = in.readParcelable(Channel.class.getClassLoader());
    }

    public static final Creator<Mrss> CREATOR = new Creator<Mrss>() {
        @Override
        public Mrss createFromParcel(Parcel source) {
            return new Mrss(source);
        }

        @Override
        public Mrss[] newArray(int size) {
            return new Mrss[size];
        }
    };
}
