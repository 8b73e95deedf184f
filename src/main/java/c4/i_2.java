package c4;

// A failed ChannelResult; h_2 is the closed one.
public class i_2 {
}
