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

    private static final Descriptors.Descriptor cardDescriptor;
    private static final GeneratedMessageV3.FieldAccessorTable cardFieldTable;
    private static final Descriptors.Descriptor cardListDescriptor;
    private static final GeneratedMessageV3.FieldAccessorTable cardListFieldTable;
    private static Descriptors.FileDescriptor fileDescriptor;

    static {
        String[] descriptorData = {""};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                fileDescriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{
        }, assigner);
        cardDescriptor = getDescriptor().getMessageTypes().get(0);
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

    public static Descriptors.FileDescriptor getDescriptor() {
        return fileDescriptor;
    }

    public interface CardOrBuilder extends MessageOrBuilder { }

    public static final class EmployeeCard extends GeneratedMessageV3 implements CardOrBuilder {

        private static final EmployeeCard DEFAULT_INSTANCE = new EmployeeCard();
        private static final Parser<EmployeeCard> PARSER = new AbstractParser<EmployeeCard>() {
            @Override
            public EmployeeCard parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = EmployeeCard.newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };
        private int fingerIndex_;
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
        private ByteString photo_;
        private int templateId_;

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

        private EmployeeCard(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        public static EmployeeCard parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(bytes);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return cardFieldTable.ensureFieldAccessorsInitialized(EmployeeCard.class, Builder.class);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static EmployeeCard getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return unknownFields;
        }

        @Override
        public Parser<EmployeeCard> getParserForType() {
            return PARSER;
        }

        public String getFirstName() {
            Object ref = firstName_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            firstName_ = s;
            return s;
        }

        public String getSurname() {
            Object ref = surname_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            surname_ = s;
            return s;
        }

        public String getCompanyAddress() {
            Object ref = companyAddress_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            companyAddress_ = s;
            return s;
        }

        public String getMobilePhone() {
            Object ref = mobilePhone_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            mobilePhone_ = s;
            return s;
        }

        public String getEmailAddress() {
            Object ref = emailAddress_;
            if (ref instanceof String) return (String) ref;
            ByteString byteString = (ByteString) ref;
            String s = byteString.toStringUtf8();
            emailAddress_ = s;
            return s;
        }

        public ByteString getPhoto() {
            return photo_;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            if (this == DEFAULT_INSTANCE) return new Builder();
            return new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        public EmployeeCard getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements CardOrBuilder {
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

            @Override
            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public Builder setFirstName(String value) {
                if (value == null) throw new NullPointerException();
                firstName_ = value;
                onChanged();
                return this;
            }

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

            @Override
            public final Builder setUnknownFields(UnknownFieldSet unknownFieldSet) {
                return super.setUnknownFields(unknownFieldSet);
            }

            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet unknownFieldSet) {
                return super.mergeUnknownFields(unknownFieldSet);
            }

            public Builder setSurname(String value) {
                if (value == null) throw new NullPointerException();
                surname_ = value;
                onChanged();
                return this;
            }

            public Builder setCompanyAddress(String value) {
                if (value == null) throw new NullPointerException();
                companyAddress_ = value;
                onChanged();
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return cardDescriptor;
            }

            public Builder setMobilePhone(String value) {
                if (value == null) throw new NullPointerException();
                mobilePhone_ = value;
                onChanged();
                return this;
            }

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

            @Override
            public EmployeeCard build() {
                EmployeeCard result = buildPartial();
                if (result.isInitialized()) return result;
                throw newUninitializedMessageException(result);
            }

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
