package unnamed;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;

/**
 * What value holds depends on type, for example a ProtoWriter for 19, a Field for 15, a
 * BoundedCache for 8, a ByteArrayHolder for 21, a KeysetBuilder for the keyset methods. Each
 * method casts value without checking, so calling it on the wrong type throws ClassCastException.
 */
public final class KeysetEditor implements PrimitiveProvider, Disposable, StreamCopier, Writable {
   public int type;

   public Object value;

   // The kind of object held in value depends on type.
   public KeysetEditor(int type) {
      this.type = type;
      // Types 11 and 12 leave value null, as 13 does explicitly. The default case wraps this
      // editor in a new type 6 editor.
      switch (type) {
         case 10:
            value = new KeysetEditor();
            return;
         case 11:
            return;
         case 12:
            return;
         case 13:
            value = null;
            return;
         default:
            value = new KeysetEditor(this, 6);
      }
   }

   public KeysetEditor(Object value, int type) {
      this.type = type;
      this.value = value;
   }

   /**
    * The int only selects this overload. The result is the same as the single Field constructor.
    */
   public KeysetEditor(Field field, int unused) {
      this(field);
      type = 15;
   }

   public KeysetEditor() {
      type = 8;
      value = new BoundedCache(500L);
   }

   public KeysetEditor(ProtoWriter writer) {
      type = 19;
      NullChecks.checkNotNull(writer, "output");
      value = writer;
      // The back-reference lets writeGroup and writeMessage pass this editor to nested schemas, so
      // nested fields go to the same writer.
      writer.wrapper = this;
   }

   /**
    * Wire types used here are 0 varint, 2 length-delimited, 3 group start and 4 group end.
    */
   public final void writeBool(int fieldNumber, boolean value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeTag(fieldNumber, 0);
      byte b = value ? (byte) 1 : (byte) 0;
      writer.writeRawByte(b);
   }

   public final void writeBytes(int fieldNumber, ByteSequence value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeTag(fieldNumber, 2);
      writer.writeBytesNoTag(value);
   }

   public final void writeDouble(double value, int fieldNumber) {
      ProtoWriter writer = (ProtoWriter) this.value;
      // Raw bits keep NaN payloads unchanged. writeFloat does the same.
      writer.writeFixed64(fieldNumber, Double.doubleToRawLongBits(value));
   }

   public final void writeFixed32(int fieldNumber, int value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeFixed32(fieldNumber, value);
   }

   public final void writeFixed64(int fieldNumber, long value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeFixed64(fieldNumber, value);
   }

   public final void writeFloat(float value, int fieldNumber) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeFixed32(fieldNumber, Float.floatToRawIntBits(value));
   }

   public final void writeGroup(int fieldNumber, MessageSchema schema, Object value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      ProtoMessage message = (ProtoMessage) value;
      // A group has no length prefix. It is bounded by a start tag and an end tag with the same
      // field number.
      writer.writeTag(fieldNumber, 3);
      schema.writeTo(message, writer.wrapper);
      writer.writeTag(fieldNumber, 4);
   }

   public final void writeInt32(int fieldNumber, int value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeTag(fieldNumber, 0);
      writer.writeInt32NoTag(value);
   }

   public final void writeInt64(int fieldNumber, long value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeUInt64(fieldNumber, value);
   }

   public final void writeMessage(int fieldNumber, MessageSchema schema, Object value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      ProtoMessage message = (ProtoMessage) value;
      writer.writeTag(fieldNumber, 2);
      // The length is written first, so getSerializedSize must equal the bytes writeTo produces,
      // or readers misparse the rest of the stream.
      writer.writeUInt32NoTag(message.getSerializedSize(schema));
      schema.writeTo(message, writer.wrapper);
   }

   public final void writeSFixed32(int fieldNumber, int value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeFixed32(fieldNumber, value);
   }

   public final void writeSFixed64(int fieldNumber, long value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeFixed64(fieldNumber, value);
   }

   public final void writeEnum(int fieldNumber, int value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeTag(fieldNumber, 0);
      writer.writeInt32NoTag(value);
   }

   // Zigzag encoding so small negative numbers stay short.
   public final void writeSInt32(int fieldNumber, int value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeTag(fieldNumber, 0);
      int v = value << 1;
      // Arithmetic shift leaves 0 or -1. Example: -1 gives -2 ^ -1 = 1, 1 gives 2 ^ 0 = 2, -2
      // gives -4 ^ -1 = 3.
      value >>= 31;
      writer.writeUInt32NoTag(v ^ value);
   }

   // Zigzag encoding so small negative numbers stay short.
   public final void writeSInt64(int fieldNumber, long value) {
      ((ProtoWriter) this.value).writeUInt64(fieldNumber, value << 1 ^ value >> 63);
   }

   public final void writeUInt32(int fieldNumber, int value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeTag(fieldNumber, 0);
      writer.writeUInt32NoTag(value);
   }

   public final void writeUInt64(int fieldNumber, long value) {
      ProtoWriter writer = (ProtoWriter) this.value;
      writer.writeUInt64(fieldNumber, value);
   }

   public KeysetEditor(Field field) {
      type = 15;
      this.value = field;
      field.setAccessible(true);
   }

   public static KeysetEditor fromSecretBytes(byte[] data, SystemBarsController secretKeyAccess) {
      // A null access object throws before the bytes are wrapped. sizeOf reads them back through
      // the default case.
      if (secretKeyAccess == null) {
         throw new NullPointerException("SecretKeyAccess required");
      }
      return new KeysetEditor(ByteArrayHolder.of(data), 21);
   }

   /**
    * Synchronized, so choosing a unique id and adding the key cannot interleave with another
    * thread. The key is built before the keyset is touched, so a failure leaves the keyset
    * unchanged.
    */
   public final synchronized void addNewKey(KeyGenSpec keyTemplate) throws GeneralSecurityException {
      KeyProto key = generateKey(keyTemplate);
      ProtoBuilder builder = (KeysetBuilder)this.value;
      builder.ensureMutable();
      KeysetProto keyset = (KeysetProto)builder.message;
      KeysetProto.addKey(keyset, key);
   }

   public final synchronized KeyProto buildKey(KeyMaterial keyData, KeyPrefixType outputPrefixType) throws GeneralSecurityException {
      int keyId = this.generateUniqueId();
      if (outputPrefixType == KeyPrefixType.UNKNOWN_PREFIX) {
         throw new GeneralSecurityException("unknown output prefix type");
      } else {
         ProtoBuilder builder = KeyProto.newBuilder();
         // message is re-read after every ensureMutable call, so each setter acts on the instance
         // the builder currently holds.
         builder.ensureMutable();
         KeyProto key = (KeyProto)builder.message;
         KeyProto.setKeyData(key, keyData);
         builder.ensureMutable();
         key = (KeyProto)builder.message;
         KeyProto.setKeyId(key, keyId);
         builder.ensureMutable();
         key = (KeyProto)builder.message;
         // New keys are always enabled, which setPrimary requires.
         KeyProto.markEnabled(key);
         builder.ensureMutable();
         key = (KeyProto)builder.message;
         KeyProto.setOutputPrefixType(key, outputPrefixType);
         return (KeyProto)builder.build();
      }
   }

   public static ByteArrayInputStream decodeImageDataUrl(String imageDataUrl) {
      // Accepts only strings like data:image/png;base64,... with the payload after the first
      // comma. Malformed base64 makes Base64.decode throw IllegalArgumentException.
      if (!imageDataUrl.startsWith("data:image")) {
         throw new IllegalArgumentException("Not a valid image data URL.");
      } else {
         // 44 is the character ','.
         int commaIndex = imageDataUrl.indexOf(44);
         if (commaIndex == -1) {
            throw new IllegalArgumentException("Missing comma in data URL.");
         } else if (!imageDataUrl.substring(0, commaIndex).endsWith(";base64")) {
            throw new IllegalArgumentException("Not a base64 image data URL.");
         } else {
            String base64Data = imageDataUrl.substring(commaIndex + 1);
            byte[] imageBytes = Base64.decode(base64Data, 0);
            return new ByteArrayInputStream(imageBytes);
         }
      }
   }

   @Override
   public final Object createPrimitive() {
      DependencyBundle bundle;
      // Type 0 expects a two-part pair, type 1 a seven-part bundle. Any other type yields a
      // SHA-256 hasher.
      switch (this.type) {
         case 0:
            DependencyPair pair = (DependencyPair)this.value;
            return new PairedComponent((ComponentSource)pair.first, (ComponentContext)pair.second);
         case 1:
            bundle = (DependencyBundle)this.value;
            return new BundledComponent((ComponentInput)bundle.first, (ComponentInput)bundle.second, (ComponentInput)bundle.third, (ComponentInput)bundle.fourth, (ComponentPolicy)bundle.fifth, (ComponentSettings)bundle.sixth, (ComponentContext)bundle.seventh);
         default:
            try {
               return new DigestHasher(MessageDigest.getInstance("SHA-256"));
            } catch (NoSuchAlgorithmException e) {
               // SHA-256 is required on Java platforms, so this is wrapped unchecked rather than
               // declared.
               throw new RuntimeException(e);
            }
      }
   }

   public final synchronized KeysetContainer getKeysetHandle() throws GeneralSecurityException {
      ProtoBuilder builder = (KeysetBuilder)this.value;
      KeysetProto keyset = (KeysetProto)builder.build();
      return KeysetContainer.fromKeyset(keyset);
   }

   @Override
   public final boolean copyStreamToFile(Object stream, File file, FileHolder fileHolder) {
      InputStream input = (InputStream)stream;
      // The pooled buffer must go back to the pool on every path, so release sits in the outer
      // finally. Any I/O failure returns false and may leave a partial file.
      byte[] buffer = (byte[])((BufferPool)this.value).acquire(byte[].class, 65536);

      boolean success;
      try {
         FileOutputStream output = new FileOutputStream(file);

         try {
            while(true) {
               int length = input.read(buffer);
               // read returns -1 only at end of stream. A zero-length read just loops.
               if (length == -1) {
                  output.close();
                  success = true;
                  break;
               }

               output.write(buffer, 0, length);
            }
         } catch (IOException e) {
            success = false;
         } finally {
            try {
               output.close();
            } catch (IOException ignored) {
            }

         }
      } catch (FileNotFoundException e) {
         success = false;
      } finally {
         ((BufferPool)this.value).release(buffer);
      }

      return success;
   }

   public final synchronized boolean hasKeyId(int keyId) {
      Iterator iterator = Collections.unmodifiableList(((KeysetProto)((KeysetBuilder)this.value).message).getKeyList()).iterator();

      while(iterator.hasNext()) {
         KeyProto key = (KeyProto)iterator.next();
         if (key.getKeyId() == keyId) {
            return true;
         }
      }

      return false;
   }

   public final synchronized KeyProto generateKey(KeyGenSpec keyTemplate) throws GeneralSecurityException {
      KeyMaterial keyData = KeyRegistry.newKeyMaterial(keyTemplate);
      return this.buildKey(keyData, keyTemplate.getOutputPrefix());
   }

   public final synchronized int generateUniqueId() {
      int id;
      // Redraws until the id is not already in the keyset. Called under the same lock as
      // addNewKey.
      for(id = KeyIds.randomId(); this.hasKeyId(id); id = KeyIds.randomId()) {
      }

      return id;
   }

   public final void setFieldValue(Object object, Object value) {
      try {
         ((Field)this.value).set(object, value);
      } catch (IllegalAccessException e) {
         // setAccessible(true) in the constructor means this exception is not expected.
         throw new AssertionError(e);
      }
   }

   @Override
   public final FieldDecoder createFieldDecoder(LoaderContext info) {
      // Type 7 gets a TypedDecoder in mode 1, others a DirectDecoder. Both require value to be a
      // KeysetEditor.
      switch (this.type) {
         case 7:
            return new TypedDecoder((KeysetEditor)this.value, 1);
         default:
            return new DirectDecoder((KeysetEditor)this.value);
      }
   }

   public final synchronized void setPrimary(int keyId) throws GeneralSecurityException {
      // The first key with a matching id decides. A disabled key throws rather than being skipped.
      // An id not in the keyset throws after the loop.
      for(int i = 0; i < ((KeysetProto)((KeysetBuilder)this.value).message).getKeyCount(); ++i) {
         KeyProto key = ((KeysetProto)((KeysetBuilder)this.value).message).getKey(i);
         if (key.getKeyId() == keyId) {
            if (!key.getStatus().equals(KeyState.ENABLED)) {
               String message = "cannot set key as primary because it's not enabled: " + keyId;
               throw new GeneralSecurityException(message);
            } else {
               ProtoBuilder builder = (KeysetBuilder)this.value;
               builder.ensureMutable();
               KeysetProto keyset = (KeysetProto)builder.message;
               KeysetProto.setPrimaryKeyId(keyset, keyId);
               return;
            }
         }
      }

      String message = "key not found: " + keyId;
      throw new GeneralSecurityException(message);
   }

   public final int sizeOf() {
      // Type 20 holds a ByteSequence. Every other type is read as a ByteArrayHolder, for example
      // from fromSecretBytes.
      switch (this.type) {
         case 20:
            return ((ByteSequence)this.value).size();
         default:
            return ((ByteArrayHolder)this.value).array.length;
      }
   }
}
