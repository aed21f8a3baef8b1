/*
 * Defines the protobuf schema for an employee card and a second message type, along with the
 * EmployeeCard message class that holds one card's text fields, two integers and a photo. The
 * static initializer rebuilds the file descriptor from its serialized form, then pairs each
 * message descriptor with an accessor table. EmployeeCard is immutable and is made through its
 * Builder: setters fill the builder, and buildPartial copies every field into a new card. PARSER
 * turns bytes into a card, and toByteArray turns a card into bytes. Each text field is kept as
 * either a String or a UTF-8 ByteString and is converted lazily when first read in the other form.
 */
package com.beltetia.mobile.android.carrier.demo;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class CardProtos {

    /**
     * Descriptor of the first message type in the file; the Builder reports it from
     * getDescriptorForType, and cardFieldTable is built on it.
     */
    private static final Descriptors.Descriptor cardDescriptor;
    /**
     * Maps each EmployeeCard field to its accessor methods; ensureFieldAccessorsInitialized binds
     * those methods on first use, not here.
     */
    private static final GeneratedMessageV3.FieldAccessorTable cardFieldTable;
    /**
     * Descriptor of the second message type in the file, with its own one-name accessor table.
     */
    private static final Descriptors.Descriptor cardListDescriptor;
    private static final GeneratedMessageV3.FieldAccessorTable cardListFieldTable;
    /**
     * Not final because the anonymous assigner sets it, and Java lets a static final field be
     * assigned only directly in the static initializer; it stays null until
     * internalBuildGeneratedFileFrom invokes that callback.
     */
    private static Descriptors.FileDescriptor fileDescriptor;

    static {
        // Serialized file descriptor split into string literals, each char carrying one byte; the
        // library parses it back into the message and field definitions that every lookup below
        // depends on.
        String[] descriptorData = {
                "\012\012card.proto\"\242\002\012\014EmployeeCard\022\021\012\011" +
                "FirstName\030\001 \001(\011\022\017\012\007Surname\030\002 \001(" +
                "\011\022\020\012\010Position\030\003 \001(\011\022\026\012\016Co" +
                "mpanyAddress\030\004 \001(\011\022\016\012\006Gender\030\005 " +
                "\001(\011\022\023\012\013DateOfBirth\030\006 \001(\011\022\022" +
                "\012\012EmployeeId\030\007 \001(\011\022\023\012\013MobilePhone" +
                "\030\010 \001(\011\022\023\012\013OfficePhone\030\011 \001(\011" +
                "\022\024\012\014EmailAddress\030\012 \001(\011\022\023\012\013Cr" +
                "eatedDate\030\013 \001(\011\022\023\012\013FingerIndex\030\014 " +
                "\001(\005\022\022\012\012TemplateId\030\015 \001(\005\022\015" +
                "\012\005Photo\030\016 \001(\014\"/\012\015EmployeeCards\022\036" +
                "\012\007Details\030\001 \003(\0132\015.EmployeeCardB6\012(com.be" +
                "ltetia.mobile.android.carrier.demoB\012CardProtosb\006proto3"
        };
        // The library calls this back with the built descriptor; returning null means there are no
        // extensions to register.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                fileDescriptor = root;
                return null;
            }
        };
        // Builds the descriptor with no dependency files; it must run before the get(0) and get(1)
        // lookups, because getDescriptor returns null until the assigner has stored the result.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{
        }, assigner);
        // Index 0 is the first message type in the order the serialized data declares them;
        // reordering the types there would change which descriptor EmployeeCard uses.
        cardDescriptor = getDescriptor().getMessageTypes().get(0);
        // One name per field, in the descriptor's field order, in the camel-case form used to find
        // the matching get and set methods; a missing or misordered name would bind a field to the
        // wrong accessors when the table is first used.
        cardFieldTable = new GeneratedMessageV3.FieldAccessorTable(cardDescriptor, new String[]{
                "FirstName", "Surname", "Position", "CompanyAddress", "Gender", "DateOfBirth",
                "EmployeeId", "MobilePhone", "OfficePhone", "EmailAddress", "CreatedDate",
                "FingerIndex", "TemplateId", "Photo",
        });
        cardListDescriptor = getDescriptor().getMessageTypes().get(1);
        cardListFieldTable = new GeneratedMessageV3.FieldAccessorTable(cardListDescriptor, new String[]{
                "Details",
        });
    }

    /**
     * Returns the descriptor the assigner stored; outside callers always see it set, because
     * touching any static member runs the static initializer first.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return fileDescriptor;
    }

    /**
     * Marker interface shared by EmployeeCard and its Builder; it adds no methods, so code typed
     * against it sees only the generic MessageOrBuilder reflection API.
     */
    public interface CardOrBuilder extends MessageOrBuilder { }

    /**
     * Each instance is either the all-default DEFAULT_INSTANCE or a result of
     * Builder.buildPartial; after construction, the only writes to a card are the getters
     * replacing a text field with its other, converted form.
     */
    public static final class EmployeeCard extends GeneratedMessageV3 implements CardOrBuilder {

        /**
         * Shared all-default card with empty strings, zeros and an empty photo; newBuilder starts
         * from it, and toBuilder returns a bare Builder for it without merging.
         */
        private static final EmployeeCard DEFAULT_INSTANCE = new EmployeeCard();
        /**
         * Parses through a fresh builder; when the stream is malformed, the thrown exception
         * carries the fields read so far as the unfinished message.
         */
        private static final Parser<EmployeeCard> PARSER = new AbstractParser<EmployeeCard>() {
            @Override
            public EmployeeCard parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = EmployeeCard.newBuilder();
                try {
                    // The base-class mergeFrom fills the builder field by field; the try block
                    // makes sure that any failure still reports the partial card.
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Plain I/O errors are rewrapped so that the method only ever throws
                    // InvalidProtocolBufferException, again with the partial card attached.
                    throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the isInitialized check; the public parseFrom entry points of
                // AbstractParser apply that check after this returns. An empty input gives a card
                // whose fields all hold their defaults.
                return builder.buildPartial();
            }
        };
        /**
         * Plain ints default to 0. Proto3 has no presence for such scalars and there is no
         * hasFingerIndex, so 0 cannot be told apart from a value that was never set.
         */
        private int fingerIndex_;
        /**
         * Each text field holds either a String or a ByteString of its UTF-8 bytes; volatile so a
         * form cached by one thread's getter is published whole, and a race at worst converts
         * twice.
         */
        private volatile Object firstName_;
        private volatile Object surname_;
        private volatile Object position_;
        private volatile Object companyAddress_;
        private volatile Object gender_;
        private volatile Object dateOfBirth_;
        private volatile Object employeeId_;
        private volatile Object mobilePhone_;
        private volatile Object officePhone_;
        private volatile Object emailAddress_;
        private volatile Object createdDate_;
        /**
         * Immutable photo bytes; starts as ByteString.EMPTY and is never null, because setPhoto
         * rejects null.
         */
        private ByteString photo_;
        private int templateId_;

        /**
         * Used only for DEFAULT_INSTANCE; every field gets its proto3 default, so getters never
         * meet null.
         */
        private EmployeeCard() {
            firstName_ = "";
            surname_ = "";
            position_ = "";
            companyAddress_ = "";
            gender_ = "";
            dateOfBirth_ = "";
            employeeId_ = "";
            mobilePhone_ = "";
            officePhone_ = "";
            emailAddress_ = "";
            createdDate_ = "";
            fingerIndex_ = 0;
            templateId_ = 0;
            photo_ = ByteString.EMPTY;
        }

        /**
         * Used by buildPartial: the base constructor takes the builder's unknown fields, and
         * buildPartial then assigns each declared field.
         */
        private EmployeeCard(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Parses a complete byte array such as the output of CardUtils.buildCard; throws
         * InvalidProtocolBufferException on malformed data.
         */
        public static EmployeeCard parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(bytes);
        }

        /**
         * Lets base-class reflection reach the fields; the first call binds the named accessors on
         * EmployeeCard and Builder, and later calls return the table already bound.
         */
        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return cardFieldTable.ensureFieldAccessorsInitialized(EmployeeCard.class, Builder.class);
        }

        /**
         * Goes through the default instance, so toBuilder takes its short path and hands back an
         * empty Builder.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static EmployeeCard getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Holds tags the descriptor does not declare, carried over from the builder this card was
         * built from.
         */
        @Override
        public final UnknownFieldSet getUnknownFields() {
            return unknownFields;
        }

        @Override
        public Parser<EmployeeCard> getParserForType() {
            return PARSER;
        }

        /**
         * A parsed card may hold the raw UTF-8 ByteString. The first call decodes it and stores
         * the String in its place, so later calls return at once. For example, bytes 0x41 0x6E
         * 0x6E decode to "Ann", and the field then holds "Ann".
         */
        public String getFirstName() {
            Object ref = firstName_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            firstName_ = s;
            return s;
        }

        /**
         * toStringUtf8 replaces malformed byte sequences instead of throwing, so this getter
         * cannot fail on bad input bytes.
         */
        public String getSurname() {
            Object ref = surname_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            surname_ = s;
            return s;
        }

        /**
         * Only one form is stored at a time, so reading the address as a String and then as bytes
         * converts the whole value twice.
         */
        public String getCompanyAddress() {
            Object ref = companyAddress_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            companyAddress_ = s;
            return s;
        }

        /**
         * Returns the stored text unchanged; nothing here checks the number's format.
         */
        public String getMobilePhone() {
            Object ref = mobilePhone_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            mobilePhone_ = s;
            return s;
        }

        /**
         * An address that was never set reads as the empty string, never null.
         */
        public String getEmailAddress() {
            Object ref = emailAddress_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            emailAddress_ = s;
            return s;
        }

        /**
         * Returns the stored reference itself; ByteString is immutable, so callers cannot change
         * the card through it. A card without a photo returns ByteString.EMPTY, whose size is 0.
         */
        public ByteString getPhoto() {
            return photo_;
        }

        /**
         * Inverse of getFirstName: encodes a String value to UTF-8 once and caches the ByteString
         * in its place. For example, "Ann" becomes the three bytes 0x41 0x6E 0x6E.
         */
        public ByteString getFirstNameBytes() {
            Object ref = firstName_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            firstName_ = byteString;
            return byteString;
        }

        /**
         * A character outside ASCII, such as é, encodes to two bytes, so the ByteString size can
         * be larger than the String length.
         */
        public ByteString getSurnameBytes() {
            Object ref = surname_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            surname_ = byteString;
            return byteString;
        }

        /**
         * Decodes the position text on first read if the card came from bytes.
         */
        public String getPosition() {
            Object ref = position_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            position_ = s;
            return s;
        }

        /**
         * After this call, getPosition must decode again, because the String form has been
         * replaced.
         */
        public ByteString getPositionBytes() {
            Object ref = position_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            position_ = byteString;
            return byteString;
        }

        public ByteString getCompanyAddressBytes() {
            Object ref = companyAddress_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            companyAddress_ = byteString;
            return byteString;
        }

        public String getGender() {
            Object ref = gender_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            gender_ = s;
            return s;
        }

        public ByteString getGenderBytes() {
            Object ref = gender_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            gender_ = byteString;
            return byteString;
        }

        /**
         * Plain text; this getter neither parses nor validates any date format.
         */
        public String getDateOfBirth() {
            Object ref = dateOfBirth_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            dateOfBirth_ = s;
            return s;
        }

        public ByteString getDateOfBirthBytes() {
            Object ref = dateOfBirth_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            dateOfBirth_ = byteString;
            return byteString;
        }

        /**
         * Same lazy decode and cache as the other text getters; an unset id reads as "".
         */
        public String getEmployeeId() {
            Object ref = employeeId_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            employeeId_ = s;
            return s;
        }

        public ByteString getEmployeeIdBytes() {
            Object ref = employeeId_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            employeeId_ = byteString;
            return byteString;
        }

        public ByteString getMobilePhoneBytes() {
            Object ref = mobilePhone_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            mobilePhone_ = byteString;
            return byteString;
        }

        /**
         * Office number text; it follows the same cache-on-read rule as getMobilePhone.
         */
        public String getOfficePhone() {
            Object ref = officePhone_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            officePhone_ = s;
            return s;
        }

        public ByteString getOfficePhoneBytes() {
            Object ref = officePhone_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            officePhone_ = byteString;
            return byteString;
        }

        public ByteString getEmailAddressBytes() {
            Object ref = emailAddress_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            emailAddress_ = byteString;
            return byteString;
        }

        /**
         * Plain text like getDateOfBirth; nothing here interprets it as a date.
         */
        public String getCreatedDate() {
            Object ref = createdDate_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            createdDate_ = s;
            return s;
        }

        public ByteString getCreatedDateBytes() {
            Object ref = createdDate_;
            if (ref instanceof ByteString) return (ByteString) ref;
            ByteString byteString = ByteString.copyFromUtf8((String) ref);
            createdDate_ = byteString;
            return byteString;
        }

        /**
         * Returns 0 both for a card that never had the value set and for one set to 0.
         */
        public int getFingerIndex() {
            return fingerIndex_;
        }

        /**
         * Plain int copied from the builder by buildPartial, with 0 as the default.
         */
        public int getTemplateId() {
            return templateId_;
        }

        /**
         * Always a fresh empty Builder, whatever this card holds; use toBuilder to start from this
         * card's values.
         */
        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * The default instance has nothing to copy, so a bare Builder is returned; any other card
         * is copied into the new builder by the base-class mergeFrom.
         */
        @Override
        public Builder toBuilder() {
            if (this == DEFAULT_INSTANCE) return new Builder();
            return new Builder().mergeFrom(this);
        }

        /**
         * Creates a builder bound to a parent builder, so that its onChanged calls notify that
         * parent when the card is edited as a nested message.
         */
        @Override
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        public EmployeeCard getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Mutable counterpart of EmployeeCard. Setters store values and call onChanged, and
         * buildPartial copies every field into a new card. The builder stays usable after
         * building, and cards already built keep the references that were copied at that moment.
         */
        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements CardOrBuilder {
            /**
             * Same String-or-ByteString layout as the message, without volatile, since builders
             * are not meant for concurrent use.
             */
            private int fingerIndex_;
            private Object firstName_;
            private Object surname_;
            private Object position_;
            private Object companyAddress_;
            private Object gender_;
            private Object dateOfBirth_;
            private Object employeeId_;
            private Object mobilePhone_;
            private Object officePhone_;
            private Object emailAddress_;
            private Object createdDate_;
            private ByteString photo_;
            private int templateId_;

            /**
             * Text fields and the photo start at their proto3 defaults, and the two ints rely on
             * Java's default of 0, so a card built at once matches the default instance in
             * content.
             */
            private Builder() {
                firstName_ = "";
                surname_ = "";
                position_ = "";
                companyAddress_ = "";
                gender_ = "";
                dateOfBirth_ = "";
                employeeId_ = "";
                mobilePhone_ = "";
                officePhone_ = "";
                emailAddress_ = "";
                createdDate_ = "";
                photo_ = ByteString.EMPTY;
                initFields();
            }

            /**
             * Same defaults as the no-argument constructor; the base class records the parent so
             * that changes reach it.
             */
            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                firstName_ = "";
                surname_ = "";
                position_ = "";
                companyAddress_ = "";
                gender_ = "";
                dateOfBirth_ = "";
                employeeId_ = "";
                mobilePhone_ = "";
                officePhone_ = "";
                emailAddress_ = "";
                createdDate_ = "";
                photo_ = ByteString.EMPTY;
                initFields();
            }

            private void initFields() {
                boolean alwaysUseFieldBuilders = EmployeeCard.alwaysUseFieldBuilders;
            }

            /**
             * Generic setter used by reflective code such as parsing and merging; the base class
             * routes it through cardFieldTable to the typed setter.
             */
            @Override
            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            /**
             * Throws NullPointerException before touching the field, so a rejected call leaves the
             * builder unchanged; onChanged then notifies any parent builder.
             */
            public Builder setFirstName(String value) {
                if (value == null) throw new NullPointerException();
                firstName_ = value;
                onChanged();
                return this;
            }

            /**
             * No size check here; CardUtils.buildCard passes only photos that compressPhoto has
             * already brought under 10000 bytes.
             */
            public Builder setPhoto(ByteString value) {
                if (value == null) throw new NullPointerException();
                photo_ = value;
                onChanged();
                return this;
            }

            @Override
            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            /**
             * Replaces the unknown-field set that the base constructor later passes to the built
             * card.
             */
            @Override
            public final Builder setUnknownFields(UnknownFieldSet unknownFieldSet) {
                return super.setUnknownFields(unknownFieldSet);
            }

            /**
             * Merges the given unknown fields into the builder's set instead of replacing it.
             */
            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet unknownFieldSet) {
                return super.mergeUnknownFields(unknownFieldSet);
            }

            /**
             * Same null rule as setFirstName; the value is stored as a String until a bytes getter
             * converts it.
             */
            public Builder setSurname(String value) {
                if (value == null) throw new NullPointerException();
                surname_ = value;
                onChanged();
                return this;
            }

            /**
             * Accepts any non-null text; an empty string is stored like any other value and reads
             * back as "".
             */
            public Builder setCompanyAddress(String value) {
                if (value == null) throw new NullPointerException();
                companyAddress_ = value;
                onChanged();
                return this;
            }

            /**
             * Returns the descriptor fixed by the static initializer, which is always set by the
             * time any Builder exists.
             */
            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return cardDescriptor;
            }

            /**
             * Stores the number text as given; no trimming or format check.
             */
            public Builder setMobilePhone(String value) {
                if (value == null) throw new NullPointerException();
                mobilePhone_ = value;
                onChanged();
                return this;
            }

            /**
             * Stores the address text as given; no format check is made here.
             */
            public Builder setEmailAddress(String value) {
                if (value == null) throw new NullPointerException();
                emailAddress_ = value;
                onChanged();
                return this;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return cardFieldTable.ensureFieldAccessorsInitialized(EmployeeCard.class, Builder.class);
            }

            @Override
            public EmployeeCard getDefaultInstanceForType() {
                return EmployeeCard.getDefaultInstance();
            }

            /**
             * The builder's own lazy decode; it matters after mergeFrom has copied a ByteString in
             * from a parsed card.
             */
            public String getFirstName() {
                Object ref = firstName_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                firstName_ = s;
                return s;
            }

            /**
             * Resets the field to the default instance's value, the empty string rather than null,
             * so every text field keeps holding a String or a ByteString.
             */
            public Builder clearFirstName() {
                firstName_ = getDefaultInstance().getFirstName();
                onChanged();
                return this;
            }

            /**
             * Caches the UTF-8 encoding in place of the String until the next String read.
             */
            public ByteString getFirstNameBytes() {
                Object ref = firstName_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                firstName_ = byteString;
                return byteString;
            }

            /**
             * Takes raw UTF-8 bytes; checkByteStringIsUtf8 throws IllegalArgumentException for
             * invalid sequences, so only valid UTF-8 is stored, and getFirstName can decode it
             * without loss.
             */
            public Builder setFirstNameBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                firstName_ = value;
                onChanged();
                return this;
            }

            public String getSurname() {
                Object ref = surname_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                surname_ = s;
                return s;
            }

            /**
             * Resets the field to "", like clearFirstName.
             */
            public Builder clearSurname() {
                surname_ = getDefaultInstance().getSurname();
                onChanged();
                return this;
            }

            public ByteString getSurnameBytes() {
                Object ref = surname_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                surname_ = byteString;
                return byteString;
            }

            /**
             * Same UTF-8 validation as setFirstNameBytes before the bytes are stored.
             */
            public Builder setSurnameBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                surname_ = value;
                onChanged();
                return this;
            }

            public String getPosition() {
                Object ref = position_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                position_ = s;
                return s;
            }

            /**
             * Null-checked like the other text setters; onChanged runs only after the value has
             * been stored.
             */
            public Builder setPosition(String value) {
                if (value == null) throw new NullPointerException();
                position_ = value;
                onChanged();
                return this;
            }

            public Builder clearPosition() {
                position_ = getDefaultInstance().getPosition();
                onChanged();
                return this;
            }

            public ByteString getPositionBytes() {
                Object ref = position_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                position_ = byteString;
                return byteString;
            }

            /**
             * Invalid UTF-8 is rejected, and the earlier position is left in place.
             */
            public Builder setPositionBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                position_ = value;
                onChanged();
                return this;
            }

            public String getCompanyAddress() {
                Object ref = companyAddress_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                companyAddress_ = s;
                return s;
            }

            public Builder clearCompanyAddress() {
                companyAddress_ = getDefaultInstance().getCompanyAddress();
                onChanged();
                return this;
            }

            public ByteString getCompanyAddressBytes() {
                Object ref = companyAddress_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                companyAddress_ = byteString;
                return byteString;
            }

            public Builder setCompanyAddressBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                companyAddress_ = value;
                onChanged();
                return this;
            }

            public String getGender() {
                Object ref = gender_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                gender_ = s;
                return s;
            }

            /**
             * Free text; the code puts no limit on its values.
             */
            public Builder setGender(String value) {
                if (value == null) throw new NullPointerException();
                gender_ = value;
                onChanged();
                return this;
            }

            public Builder clearGender() {
                gender_ = getDefaultInstance().getGender();
                onChanged();
                return this;
            }

            public ByteString getGenderBytes() {
                Object ref = gender_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                gender_ = byteString;
                return byteString;
            }

            /**
             * Bytes are validated as UTF-8 before they replace the current value.
             */
            public Builder setGenderBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                gender_ = value;
                onChanged();
                return this;
            }

            public String getDateOfBirth() {
                Object ref = dateOfBirth_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                dateOfBirth_ = s;
                return s;
            }

            /**
             * Stores the text unchanged; no date parsing happens here or in buildPartial.
             */
            public Builder setDateOfBirth(String value) {
                if (value == null) throw new NullPointerException();
                dateOfBirth_ = value;
                onChanged();
                return this;
            }

            public Builder clearDateOfBirth() {
                dateOfBirth_ = getDefaultInstance().getDateOfBirth();
                onChanged();
                return this;
            }

            public ByteString getDateOfBirthBytes() {
                Object ref = dateOfBirth_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                dateOfBirth_ = byteString;
                return byteString;
            }

            public Builder setDateOfBirthBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                dateOfBirth_ = value;
                onChanged();
                return this;
            }

            public String getEmployeeId() {
                Object ref = employeeId_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                employeeId_ = s;
                return s;
            }

            /**
             * Stores the id as text, so leading zeros such as in "007" are kept.
             */
            public Builder setEmployeeId(String value) {
                if (value == null) throw new NullPointerException();
                employeeId_ = value;
                onChanged();
                return this;
            }

            public Builder clearEmployeeId() {
                employeeId_ = getDefaultInstance().getEmployeeId();
                onChanged();
                return this;
            }

            public ByteString getEmployeeIdBytes() {
                Object ref = employeeId_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                employeeId_ = byteString;
                return byteString;
            }

            public Builder setEmployeeIdBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                employeeId_ = value;
                onChanged();
                return this;
            }

            public String getMobilePhone() {
                Object ref = mobilePhone_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                mobilePhone_ = s;
                return s;
            }

            public Builder clearMobilePhone() {
                mobilePhone_ = getDefaultInstance().getMobilePhone();
                onChanged();
                return this;
            }

            public ByteString getMobilePhoneBytes() {
                Object ref = mobilePhone_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                mobilePhone_ = byteString;
                return byteString;
            }

            /**
             * The bytes must be valid UTF-8, or IllegalArgumentException is thrown and the field
             * is left unchanged.
             */
            public Builder setMobilePhoneBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                mobilePhone_ = value;
                onChanged();
                return this;
            }

            public String getOfficePhone() {
                Object ref = officePhone_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                officePhone_ = s;
                return s;
            }

            public Builder setOfficePhone(String value) {
                if (value == null) throw new NullPointerException();
                officePhone_ = value;
                onChanged();
                return this;
            }

            public Builder clearOfficePhone() {
                officePhone_ = getDefaultInstance().getOfficePhone();
                onChanged();
                return this;
            }

            public ByteString getOfficePhoneBytes() {
                Object ref = officePhone_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                officePhone_ = byteString;
                return byteString;
            }

            /**
             * Validated and stored exactly as setMobilePhoneBytes does.
             */
            public Builder setOfficePhoneBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                officePhone_ = value;
                onChanged();
                return this;
            }

            public String getEmailAddress() {
                Object ref = emailAddress_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                emailAddress_ = s;
                return s;
            }

            public Builder clearEmailAddress() {
                emailAddress_ = getDefaultInstance().getEmailAddress();
                onChanged();
                return this;
            }

            public ByteString getEmailAddressBytes() {
                Object ref = emailAddress_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                emailAddress_ = byteString;
                return byteString;
            }

            public Builder setEmailAddressBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                emailAddress_ = value;
                onChanged();
                return this;
            }

            public String getCreatedDate() {
                Object ref = createdDate_;
                if (ref instanceof String) return (String) ref;
                ByteString byteString = (ByteString) ref;
                String s = byteString.toStringUtf8();
                createdDate_ = s;
                return s;
            }

            /**
             * Stored as free text like setDateOfBirth.
             */
            public Builder setCreatedDate(String value) {
                if (value == null) throw new NullPointerException();
                createdDate_ = value;
                onChanged();
                return this;
            }

            public Builder clearCreatedDate() {
                createdDate_ = getDefaultInstance().getCreatedDate();
                onChanged();
                return this;
            }

            public ByteString getCreatedDateBytes() {
                Object ref = createdDate_;
                if (ref instanceof ByteString) return (ByteString) ref;
                ByteString byteString = ByteString.copyFromUtf8((String) ref);
                createdDate_ = byteString;
                return byteString;
            }

            public Builder setCreatedDateBytes(ByteString value) {
                if (value == null) throw new NullPointerException();
                checkByteStringIsUtf8(value);
                createdDate_ = value;
                onChanged();
                return this;
            }

            public int getFingerIndex() {
                return fingerIndex_;
            }

            /**
             * Any int is stored, negative values included; there is no range check.
             */
            public Builder setFingerIndex(int value) {
                fingerIndex_ = value;
                onChanged();
                return this;
            }

            /**
             * Sets the field to 0, the same value a card reports when it was never set.
             */
            public Builder clearFingerIndex() {
                fingerIndex_ = 0;
                onChanged();
                return this;
            }

            public int getTemplateId() {
                return templateId_;
            }

            /**
             * Any int is accepted, as in setFingerIndex.
             */
            public Builder setTemplateId(int value) {
                templateId_ = value;
                onChanged();
                return this;
            }

            public Builder clearTemplateId() {
                templateId_ = 0;
                onChanged();
                return this;
            }

            public ByteString getPhoto() {
                return photo_;
            }

            /**
             * Restores ByteString.EMPTY from the default instance, so the built card's getPhoto
             * then has size 0.
             */
            public Builder clearPhoto() {
                photo_ = getDefaultInstance().getPhoto();
                onChanged();
                return this;
            }

            /**
             * buildPartial followed by the isInitialized check; if the check fails, the exception
             * is thrown and the card just built is dropped.
             */
            @Override
            public EmployeeCard build() {
                EmployeeCard result = buildPartial();
                if (result.isInitialized()) return result;
                throw newUninitializedMessageException(result);
            }

            /**
             * Copies references, not contents. Strings and ByteStrings are immutable, so later
             * changes to the builder never reach the returned card.
             */
            @Override
            public EmployeeCard buildPartial() {
                EmployeeCard result = new EmployeeCard(this);
                result.firstName_ = firstName_;
                result.surname_ = surname_;
                result.position_ = position_;
                result.companyAddress_ = companyAddress_;
                result.gender_ = gender_;
                result.dateOfBirth_ = dateOfBirth_;
                result.employeeId_ = employeeId_;
                result.mobilePhone_ = mobilePhone_;
                result.officePhone_ = officePhone_;
                result.emailAddress_ = emailAddress_;
                result.createdDate_ = createdDate_;
                result.fingerIndex_ = fingerIndex_;
                result.templateId_ = templateId_;
                result.photo_ = photo_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }
        }
    }
}
