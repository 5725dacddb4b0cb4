#!/usr/bin/perl
# Stand-in for the CoNLL-2007 shared task's evaluation script, written for this project: it
# prints only the parts of that script's report that melvetec.io.Evaluation reads, computed
# from the two files. Every token is scored, punctuation included.
# Usage: perl eval07.pl -g <gold CoNLL-X file> -s <system CoNLL-X file>
use strict;
use warnings;

my %opt = @ARGV;
die "usage: perl eval07.pl -g gold -s system\n" unless $opt{'-g'} && $opt{'-s'};

sub tokens {
	my ($file) = @_;
	open(my $in, '<', $file) or die "cannot open $file: $!\n";
	my @tokens = map { chomp; [ split /\t/ ] } grep { /\S/ } <$in>;
	close($in);
	return @tokens;
}

my @gold   = tokens($opt{'-g'});
my @system = tokens($opt{'-s'});
die "gold and system files differ in their number of tokens\n" unless @gold == @system;

# per CPOSTAG and in total: words, right head, right dep, both right
my %count;
for my $i (0 .. $#gold) {
	my ($g, $s) = ($gold[$i], $system[$i]);
	my $head = $g->[6] eq $s->[6] ? 1 : 0;
	my $dep  = $g->[7] eq $s->[7] ? 1 : 0;
	for my $key ('total', $g->[3]) {
		$count{$key}[0]++;
		$count{$key}[1] += $head;
		$count{$key}[2] += $dep;
		$count{$key}[3] += $head * $dep;
	}
}

my ($words, $head, $dep, $both) = @{ $count{total} };
printf "  Labeled   attachment score: %d / %d * 100 = %.2f %%\n", $both, $words, 100 * $both / $words;
printf "  Unlabeled attachment score: %d / %d * 100 = %.2f %%\n", $head, $words, 100 * $head / $words;
printf "  Label accuracy score:       %d / %d * 100 = %.2f %%\n", $dep, $words, 100 * $dep / $words;
print "\n";

my $line = "  -----------+-------+-------+------+-------+------+-------+-------\n";
print "  The overall accuracy and its distribution over CPOSTAGs\n";
print $line;
print "  Accuracy   | words | right |   %  | right |   %  | both  |   %\n";
print "             |       | head  |      |  dep  |      | right |\n";
print $line;
for my $tag ('total', sort grep { $_ ne 'total' } keys %count) {
	my ($n, $h, $d, $b) = @{ $count{$tag} };
	printf "  %-10s | %5d | %5d | %3.0f%% | %5d | %3.0f%% | %5d | %3.0f%%\n",
		$tag, $n, $h, 100 * $h / $n, $d, 100 * $d / $n, $b, 100 * $b / $n;
	print $line if $tag eq 'total';
}
print $line;
